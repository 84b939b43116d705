/*
 * Static helpers for the RenteDex API that build and convert Calendar times, pack times into
 * 32-bit values, convert between byte arrays and integers in both byte orders, compute checksums,
 * pull text out of buffers, and format error and log text. Most overload sets delegate to their
 * fullest form. A packed time goes out through TimeToBytes, TimeToUInt32 and Int2Bytes, and comes
 * back through BytesToTime, BytesToUInt32, UInt32ToTime and SetDate. The class has no fields; only
 * DebugPrint reads shared state, the static flag RenteDex.longRetrievalInterval.
 */
package com.rentedex.api;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Helper
{
    //#region "API Helper Functions"

    public static void Sleep(int Interval)
    {
        // Interval is in milliseconds; any exception, including an interrupt, is swallowed and the
        // call simply returns.
        try
        {
            Thread.sleep(Interval);
        }
        catch (Exception e)
        {
        }
    }

    //#region " Date Functions "

    public static Calendar SetDate(int Year, int Month, int Day)
    {
        // Month is 1-based in every SetDate overload, and the zone defaults to UTC.
        return SetDate(Year, Month, Day, "UTC");
    }

    public static Calendar SetDate(int Year, int Month, int Day, String Timezone)
    {
        // The time of day defaults to 00:00:00.
        return SetDate(Year, Month, Day, 0, 0, 0, Timezone);
    }

    public static Calendar SetDate(int Year, int Month, int Day, int Hour, int Minute, int Second)
    {
        return SetDate(Year, Month, Day, Hour, Minute, Second, "UTC");
    }

    public static Calendar SetDate(int Year, int Month, int Day, int Hour, int Minute, int Second, String Timezone)
    {
        Calendar Date = Calendar.getInstance();

        Date.set(Calendar.YEAR, Year);
        // Calendar months are 0-based, so Month 1 to 12 becomes 0 to 11.
        Date.set(Calendar.MONTH, Month - 1);
        Date.set(Calendar.DAY_OF_MONTH, Day);
        Date.set(Calendar.HOUR_OF_DAY, Hour);
        Date.set(Calendar.MINUTE, Minute);
        Date.set(Calendar.SECOND, Second);
        // The fields were set while the calendar still had the default zone, so this getTime fixes
        // the instant by reading them as wall-clock time in that zone.
        Date.getTime();
        Date.setTimeZone(TimeZone.getTimeZone(Timezone));
        // After the zone switch the instant stays the same, and this getTime recomputes the fields
        // so that later get calls report them in the requested zone.
        Date.getTime();

        return Date;
    }

    public static Date GetLocalDate(Calendar Date)
    {
        // The work is done on a clone, so the caller's calendar keeps its fields and offsets.
        Calendar TempDate = (Calendar)Date.clone();

        // Setting both offset fields to zero makes the next getTime compute the instant from the
        // wall-clock fields with no zone or daylight shift.
        TempDate.set(Calendar.ZONE_OFFSET, 0);
        TempDate.set(Calendar.DST_OFFSET, 0);
        TempDate.getTime();
        int Year = TempDate.get(Calendar.YEAR);
        int Month = TempDate.get(Calendar.MONTH) + 1;
        int Day = TempDate.get(Calendar.DAY_OF_MONTH);
        int Hour = TempDate.get(Calendar.HOUR_OF_DAY);
        int Minute = TempDate.get(Calendar.MINUTE);
        int Second = TempDate.get(Calendar.SECOND);

        // The quoted 'Z' matches the literal Z appended below, and the formatter's UTC zone makes
        // the parsed fields count as UTC.
        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Fields are not zero-padded, so minute 4 is written as 4 rather than 04. The parser still
        // accepts this because a separator ends each field.
        String UtcTime = String.valueOf(Year) + "-" + String.valueOf(Month) + "-" + String.valueOf(Day) + " " + String.valueOf(Hour) + ":" + String.valueOf(Minute) + ":" + String.valueOf(Second) + "Z";

        try
        {
            return dateTimeFormat.parse(UtcTime);
        }
        catch (Exception e)
        {
            // A string that fails to parse gives null instead of an exception.
            return null;
        }
    }

    public static Calendar GetUtcNowDate()
    {
        // Returns a new calendar for the current instant, with fields read in UTC.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public static long GetDateTimeNowMs()
    {
        // Epoch milliseconds do not depend on the calendar's zone.
        return Calendar.getInstance().getTimeInMillis();
    }

    public static long GetDateTimeMs(Calendar Date)
    {
        return Date.getTimeInMillis();
    }

    public static Calendar AddYears(Calendar Value, int Years)
    {
            // Changes the given calendar in place and returns the same object, not a copy.
            Value.add(Calendar.YEAR, Years);
            return Value;
    }

    public static Calendar BytesToTime(byte[] Bytes, int Offset)
    {
        // Reads four bytes at Offset as a big-endian unsigned value, so the buffer needs Offset +
        // 4 bytes.
        return UInt32ToTime(BytesToUInt32(Bytes, Offset));
    }

    // Packed layout: year-2016 (5 bits) | month (5) | day (5) | hour (5) | minute (6) | second (6)
    public static Calendar UInt32ToTime(long Time)
    {
        byte Month = (byte)((Time & 0x7C00000) >> 22);
        byte Day = (byte)((Time & 0x3E0000) >> 17);
        byte Hour = (byte)((Time & 0x1F000) >> 12);
        byte Minute = (byte)((Time & 0xFC0) >> 6);
        byte Second = (byte)((Time & 0x3F));
        byte Year = (byte)((Time & 0xF8000000) >> 27);
    
        try
        {
            // The 5-bit year field holds 0 to 31, so decoded years fall between 2016 and 2047. The
            // packed month is already 1-based, as SetDate expects.
            return SetDate(Year + 2016, Month, Day, Hour, Minute, Second);
        }
        catch (Exception e)
        {
            // If building the date throws, Const.ExpiryDate is returned instead.
            return Const.ExpiryDate;
        }

    }

    public static long TimeToUInt32(Calendar Value)
    {
        // Each field is shifted to its slot and masked to its width. For example, year 2020 gives
        // 4 << 27 = 0x20000000, minute 30 gives 30 << 6 = 0x780 and second 45 gives 0x2D. A year
        // outside 2016 to 2047 wraps, so 2048 encodes as 0 and decodes as 2016. Fields are read in
        // the calendar's own zone.
        return ((long)(Value.get(Calendar.YEAR) - 2016) << 27) & 0xF8000000L | ((long)((Value.get(Calendar.MONTH) + 1) << 22)) & 0x7C00000 | (long)(Value.get(Calendar.DAY_OF_MONTH) << 17) & 0x3E0000 | (long)(Value.get(Calendar.HOUR_OF_DAY) << 12) & 0x1F000 | (long)(Value.get(Calendar.MINUTE) << 6) & 0xFC0 | Value.get(Calendar.SECOND) & 0x3F;
    }

    public static byte[] TimeToBytes(Calendar Value)
    {
        // Writes the packed value big-endian, which matches the read in BytesToTime.
        return Int2Bytes((int)TimeToUInt32(Value));
    }

    public static long TimeDiff(long PrevTime)
    {
        // Gives the milliseconds elapsed since PrevTime, measured against the current epoch time.
        return TimeDiff(GetDateTimeNowMs(), PrevTime);
    }

    public static long TimeDiff(long CurrentTime, long PrevTime)
    {
        // The result is positive when PrevTime is earlier; for example, 5000 and 2000 give 3000.
        return CurrentTime - PrevTime;
    }

    public static boolean ArrayEquals(byte[] Array1, byte[] Array2)
    {
        // Two nulls count as equal, while one null is never equal to an array. Otherwise the
        // lengths and then each byte are compared.
        if (Array1 == null && Array2 == null)
        {
            return true;
        }
        else if (Array1 == null || Array2 == null)
        {
            return false;
        }
        else if (Array1.length != Array2.length)
        {
            return false;
        }
        else if (Array1.length == 0)
        {
            return true;
        }
        else
        {
            for (int i = 0; i < Array1.length; i++)
            {
                if (Array1[i] != Array2[i])
                {
                    return false;
                }
            }
        }
        return true;
    }

    public static byte[] ArrayReverse(byte[] Array1)
    {
        // Reverses in place and returns the same array. With an odd length the middle element
        // stays where it is.
        for (int i = 0; i < (Array1.length / 2); i++)
        {
            //SWAP
            byte swap = Array1[i];
            Array1[i] = Array1[Array1.length - i - 1];
            Array1[Array1.length - i - 1] = swap;
        }

        return Array1;
    }

    public static boolean IsHexFF(byte[] DataBytes)
    {
        // Checks only the byte at index 0.
        return IsRangeHexFF(DataBytes, 0, 1);
    }

    public static boolean IsHexFF(byte[] DataBytes, int Offset)
    {
        return IsRangeHexFF(DataBytes, Offset, 1);
    }

    public static short JavaUnsignedByte(byte b)
    {
        // Widens without sign extension, so byte -1 becomes 255.
        return (short)(b & 0xFF);
    }

    public static long JavaUnsignedInt(int i)
    {
        // Widens to long without sign extension, so -1 becomes 4294967295.
        return (long)(i) & 0xFFFFFFFFL;
    }

    public static byte Bool2CAN(boolean IsBoolean)
    {
        if (IsBoolean)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    public static float Round(float value, int places)
    {
        // new BigDecimal(float) takes the float's exact binary value. For example, 2.675f is
        // really 2.67499995..., so rounding HALF_UP to 2 places gives 2.67.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places,RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    public static boolean CAN2Bool(byte ByteData)
    {
        // Only the value 1 counts as true; 2 or 0xFF give false.
        return ByteData == 1;
    }

    public static int CAN2Byte(byte[] Bytes)
    {
        return CAN2Byte(Bytes, 0);
    }

    public static int CAN2Byte(byte[] Bytes, int Offset)
    {
        return JavaUnsignedByte(Bytes[Offset]);
    }

    public static int CAN2Int16(byte[] Bytes)
    {
        return CAN2Int16(Bytes, 0);
    }

    public static int CAN2Int16(byte[] Bytes, int Offset)
    {
        // Little-endian: bytes {0x34, 0x12} give 0x1234.
        return (JavaUnsignedByte(Bytes[Offset + 1]) << 8) | (JavaUnsignedByte(Bytes[Offset]) << 0);
    }

    public static int OBD2Int16(byte[] Bytes)
    {
        return OBD2Int16(Bytes, 0);
    }

    public static int OBD2Int16(byte[] Bytes, int Offset)
    {
        // Big-endian: bytes {0x12, 0x34} give 0x1234, the reverse of CAN2Int16.
        return (JavaUnsignedByte(Bytes[Offset]) << 8) | (JavaUnsignedByte(Bytes[Offset + 1]) << 0);
    }

    public static long CAN2Int32(byte[] Bytes)
    {
        return CAN2Int32(Bytes, 0);
    }

    public static long CAN2Int32(byte[] Bytes, int Offset)
    {
        // Fewer than four bytes from Offset gives 0, which cannot be told apart from a real zero.
        if (Offset + 4 > Bytes.length)
        {
            return 0;
        }

        // Little-endian and unsigned, so {0x01, 0, 0, 0x80} gives 0x80000001 as a positive long.
        return ((long)JavaUnsignedByte(Bytes[Offset + 3]) << 24) | ((long)JavaUnsignedByte(Bytes[Offset + 2]) << 16) | ((long)JavaUnsignedByte(Bytes[Offset + 1]) << 8) | ((long)JavaUnsignedByte(Bytes[Offset]) << 0);
    }

    public static String CAN2String(byte[] DataBuffer)
    {
        return CAN2String(DataBuffer, 0, DataBuffer.length);
    }

    public static String CAN2String(byte[] DataBuffer, int Index)
    {
        // Passing the full buffer length as DataLength makes the clamp below read from Index to
        // the end.
        return CAN2String(DataBuffer, Index, DataBuffer.length);
    }

    public static String CAN2String(byte[] DataBuffer, int Index, int DataLength)
    {
        if (DataLength == 0)
        {
            return "";
        }

        String TempValue = "";

        int MaxIndex = Index + DataLength;

        // The read is cut short at the buffer end rather than overrunning.
        if (MaxIndex > DataBuffer.length)
        {
            MaxIndex = DataBuffer.length;
        }

        for (int i = Index; i < MaxIndex; i++)
        {
            // Only printable ASCII from 32 to 126 is kept. Other bytes, including 0, are skipped
            // and do not end the string.
            if (DataBuffer[i] >= 32 && DataBuffer[i] <= 126)
            {
                TempValue += (char)DataBuffer[i];
            }
        }

        // Removes one trailing '*', so {'A', 'B', 0, '*'} gives "AB".
        if (TempValue.endsWith("*"))
        {
            TempValue = TempValue.substring(0, TempValue.length() - 1);
        }

        return TempValue;
    }

    public static byte[] Short2Bytes(int intValue)
    {
        byte[] temp = new byte[2];
        // Big-endian low 16 bits; any higher bits of intValue are dropped.
        temp[0] = (byte)((intValue & 0xFF00) >> 8);
        temp[1] = (byte)(intValue & 0xFF);
        return temp;
    }

    public static byte[] Int2Bytes(int intValue)
    {
        long i = JavaUnsignedInt(intValue);
        byte[] temp = new byte[4];
        // Big-endian, so 0x01020304 gives {1, 2, 3, 4}. The unsigned widening keeps the top byte
        // correct for negative inputs.
        temp[0] = (byte)((i & 0xFF000000) >> 24);
        temp[1] = (byte)((i & 0xFF0000) >> 16);
        temp[2] = (byte)((i & 0xFF00) >> 8);
        temp[3] = (byte)(i & 0xFF);
        return temp;
    }

    public static int BytesToUInt16(byte[] byteArray, int offset)
    {
        // Big-endian, the same as OBD2Int16.
        return (JavaUnsignedByte(byteArray[offset]) << 8) | (JavaUnsignedByte(byteArray[offset + 1]) << 0);
    }

    public static long BytesToUInt32(byte[] byteArray, int offset)
    {
        // Big-endian unsigned, ranging from 0 to 4294967295, and the inverse of Int2Bytes.
        return ((long)JavaUnsignedByte(byteArray[offset]) << 24) | ((long)JavaUnsignedByte(byteArray[offset + 1]) << 16) | ((long)JavaUnsignedByte(byteArray[offset + 2]) << 8) | ((long)JavaUnsignedByte(byteArray[offset + 3]) << 0);
    }

    public static long BytesToInt64(byte[] byteArray, int offset)
    {
        // Big-endian over eight bytes; a first byte of 0x80 or more gives a negative long.
        return ((long)JavaUnsignedByte(byteArray[offset]) << 56) | ((long)JavaUnsignedByte(byteArray[offset + 1]) << 48) | ((long)JavaUnsignedByte(byteArray[offset + 2]) << 40) | ((long)JavaUnsignedByte(byteArray[offset + 3]) << 32) | ((long)JavaUnsignedByte(byteArray[offset + 4]) << 24) | ((long)JavaUnsignedByte(byteArray[offset + 5]) << 16) | ((long)JavaUnsignedByte(byteArray[offset + 6]) << 8) | ((long)JavaUnsignedByte(byteArray[offset + 7]) << 0);
    }

    public static long BitConverter64(byte[] byteArray, int offset)
    {
        // Little-endian, the reverse of BytesToInt64, and the inverse of the BitConverter64(long)
        // overload.
        return ((long)(byteArray[offset + 7] & 0xFF) << 56) | ((long)(byteArray[offset + 6] & 0xFF) << 48) | ((long)(byteArray[offset + 5] & 0xFF) << 40) | ((long)(byteArray[offset + 4] & 0xFF) << 32) | ((long)(byteArray[offset + 3] & 0xFF) << 24) | ((long)(byteArray[offset + 2] & 0xFF) << 16) | ((long)(byteArray[offset + 1] & 0xFF) << 8) | ((long)(byteArray[offset] & 0xFF) << 0);
    }

    public static byte[] BitConverter64(long longValue)
    {
        byte[] temp = new byte[8];
        // The signed shift can extend the sign into high bits, but the byte cast keeps only the
        // low 8, so each slot is still correct.
        temp[7] = (byte)((longValue & 0xFF00000000000000L) >> 56);
        temp[6] = (byte)((longValue & 0x00FF000000000000L) >> 48);
        temp[5] = (byte)((longValue & 0x0000FF0000000000L) >> 40);
        temp[4] = (byte)((longValue & 0x000000FF00000000L) >> 32);
        temp[3] = (byte)((longValue & 0x00000000FF000000L) >> 24);
        temp[2] = (byte)((longValue & 0x0000000000FF0000L) >> 16);
        temp[1] = (byte)((longValue & 0x000000000000FF00L) >> 8);
        temp[0] = (byte)((longValue & 0x00000000000000FFL));

        return temp;
    }

    public static boolean IsHexFF16(byte[] DataBytes)
    {
        return IsRangeHexFF(DataBytes, 0, 2);
    }

    public static boolean IsHexFF16(byte[] DataBytes, int Offset)
    {
        return IsRangeHexFF(DataBytes, Offset, 2);
    }

    public static boolean IsHexFF32(byte[] DataBytes)
    {
        return IsRangeHexFF(DataBytes, 0, 4);
    }

    public static boolean IsHexFF32(byte[] DataBytes, int Offset)
    {
        return IsRangeHexFF(DataBytes, Offset, 4);
    }


    private static boolean IsRangeHexFF(byte[] DataBytes, int Offset, int Length)
    {
        int MaxIndex = Offset + Length;

        // A range that runs past the buffer end counts as all 0xFF, so a short or empty buffer
        // reads as unset rather than throwing.
        if (MaxIndex > DataBytes.length)
        {
            return true;
        }

        for (int i = Offset; i < MaxIndex; i++)
        {
            if (JavaUnsignedByte(DataBytes[i]) != 255)
            {
                return false;
            }
        }

        return true;
    }

    public static float CelciusToFarenheit(float Temp)
    {
        // 100 gives 212, and -10 gives 14.
        return (Temp * 1.8F) + 32;
    }

    public static float FarenheitToCelcius(float Temp)
    {
        // 212 gives 100, and -4 gives -20.
        return (Temp - 32) / 1.8F;
    }

    public static String BytesToString(byte[] DataBuffer, int offset)
    {
        // An offset at or past the end gives an empty string.
        if (offset >= DataBuffer.length)
        {
            return "";
        }

        // The first byte is an unsigned length prefix from 0 to 255, and that many text bytes
        // follow it.
        int lengthPrefix = JavaUnsignedByte(DataBuffer[offset]);

        if (lengthPrefix == 0)
        {
            return "";
        }

        byte[] textBytes = new byte[lengthPrefix];

        // Throws if the prefix claims more bytes than remain after it. For example, {3, 'a', 'b',
        // 'c'} gives "abc".
        System.arraycopy(DataBuffer, offset + 1, textBytes, 0, lengthPrefix);

        // Decodes with the platform's default charset.
        return new String(textBytes);
    }

    public static String BytesToHexString(byte[] HexBytes)
    {
        String Value = "";

        for (int i = 0; i < HexBytes.length; i++)
        {
            // Each byte becomes two uppercase digits plus a space, with a trailing one, so {0x0A,
            // 0xFF} gives "0A FF ". An empty array gives "".
            Value += String.format("%02x", HexBytes[i]).toUpperCase() + " ";
        }

        return Value;
    }

    public static int GenerateChecksum(int value)
    {
        // Folds base-256 digits until the value fits in a byte. For example, 4660 becomes 18 + 52
        // = 70, and the result is 255 - 70 = 185.
        while (value > 255)
        {
            value = (value / 256) + (value % 256);
        }

        return 255 - value;
    }

    public static byte CalcChecksum(byte[] Buffer)
    {
        return CalcChecksum(Buffer, 0, Buffer.length);
    }

    public static byte CalcChecksum(byte[] Buffer, int Offset, int BufferLength)
    {
        int i = 0;
        int j = Offset;
        byte checksum = 0;

        byte old_checksum = 0;
        // Sums bytes with end-around carry. For example, 0xF0 + 0x20 = 0x110 truncates to 0x10 and
        // the carry makes it 0x11; the result is 255 - 17 = 0xEE.
        for (i = j; i < (BufferLength + Offset); i++)
        {
            checksum = (byte)( JavaUnsignedByte(checksum) + JavaUnsignedByte(Buffer[i]));
            // old_checksum holds the sum before this byte, so a mismatch means the add went past
            // 255 and the carry is folded back in.
            if (JavaUnsignedByte(checksum) != (JavaUnsignedByte(old_checksum) + JavaUnsignedByte(Buffer[i])))
            {
                checksum++;
            }
            old_checksum = checksum;
        }
        // The signed byte arithmetic wraps modulo 256, so this equals 255 minus the unsigned sum.
        // An empty range gives 0xFF.
        return (byte)(255 - checksum);
    }


    public static String GetErrorMessage(String ErrorMessage)
    {
        return GetErrorMessage("", ErrorMessage, null);
    }

    public static String GetErrorMessage(String ErrorLocation, String ErrorMessage)
    {
        return GetErrorMessage(ErrorLocation, ErrorMessage, null);
    }

    public static String GetErrorMessage(String ErrorLocation, String ErrorMessage, Exception ex)
    {
        String TempMessage = "";

        // Pieces are joined in order. For example, ("Connect", "Timeout", ex with message "x")
        // gives: Error occurred at Connect. Timeout. Exception is "x".
        if (!"".equals(ErrorLocation))
        {
            TempMessage = "Error occurred at " + ErrorLocation + ".";
        }

        if (!"".equals(ErrorMessage))
        {
            // TempMessage is still the same empty literal only when no location was added.
            if (TempMessage == "")
            {
                TempMessage = ErrorMessage + ".";
            }
            else
            {
                TempMessage += " " + ErrorMessage + ".";
            }
        }

        if (ex != null)
        {
            // With no location or message, the text starts with a space before "Exception".
            TempMessage += " Exception is \"" + ex.getMessage() + "\".";
        }

        return TempMessage;
    }

    public static String GetObjectErrorMessage(Object obj, Exception ex)
    {
        String ErrorMessage = obj.getClass().getName();

        // getName on a class returns a name here, so the Cause part is always added.
        if (ex.getClass().getName() != null)
        {
            ErrorMessage += ", Cause:" + ex.getClass().getName();
        }

        if (ex.getMessage() != null)
        {
            // For example, a String object with an IOException saying "closed" gives
            // "java.lang.String, Cause:java.io.IOException, Message:closed".
            ErrorMessage += ", Message:" + ex.getMessage();
        }

        return ErrorMessage;
    }

    public static String FormatErrorMessage(int ErrorNo)
    {
        return FormatErrorMessage(ErrorNo, "");
    }

    public static String FormatErrorMessage(int ErrorNo, String ErrorMessage)
    {
        String TempErrorMessage = "";

        // Codes not listed leave the prefix empty, so only the message is returned. Prefixes
        // ending in '=' expect a value in ErrorMessage; for example, (12, "512") gives "RenteDex's
        // Memory is Low: Memory=512".
        switch (ErrorNo)
        {
            case 1:
                TempErrorMessage = "Exception: Error=";
                break;
            case 2:
                TempErrorMessage = "RenteDex's Input Message Buffer is Full";
                break;
            case 3:
                TempErrorMessage = "RenteDex's Input Received a Checksum Error";
                break;
            case 4:
                TempErrorMessage = "RenteDex's Reply Buffer is Full";
                break;
            case 5:
                TempErrorMessage = "RenteDex's J1708 Buffer is Full";
                break;
            case 6:
                TempErrorMessage = "RenteDex's CAN Bus Send Timeout, Time=";
                break;
            case 7:
                TempErrorMessage = "RenteDex's CAN Filters are Full, Filters Count=";
                break;
            case 8:
                TempErrorMessage = "RenteDex's J1708 Message Buffer is Full";
                break;
            case 9:
                // Code 9 returns an empty string and ignores ErrorMessage.
                return "";
            case 10:
                TempErrorMessage = "RenteDex Notification";
                break;
            case 11:
                TempErrorMessage = "Communication Error=";
                break;
            case 12:
                TempErrorMessage = "RenteDex's Memory is Low: Memory=";
                break;
            case 13:
                TempErrorMessage = "RenteDex's Memory is Critical: Memory=";
                break;
        }
        // Each "::" in the message becomes a CRLF line break.
        return TempErrorMessage + ErrorMessage.replace("::", "\r\n");
    }

    public static Boolean IsCriticalError(int ErrorNo)
    {
        // Only codes 0, 10 and 11 are non-critical; every other code, including unknown ones, is
        // critical.
        if (ErrorNo == 0 || ErrorNo == 11 || ErrorNo == 10)
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    public static void DebugPrint(String Message)
    {
        DebugPrint(Message, false);
    }

    public static void DebugPrint(String Message, boolean Force)
    {
        // Messages are logged only while RenteDex.longRetrievalInterval is set, unless Force is
        // true.
        if (RenteDex.longRetrievalInterval || Force)
        {
            LogMessage(Message);
        }
    }

    public static void LogMessage(String Message)
    {
        // All output goes to the Android debug log under the tag "RenteDex".
        Log.d("RenteDex", Message);
    }
}
