/*
 * Stateless static helpers for raw adapter data. They turn signed Java bytes into unsigned values,
 * read little-endian CAN fields and big-endian buffers, test whether fields are filled with 0xFF,
 * build and check one-byte checksums, convert temperatures and times, and format error text. Each
 * overload without an offset calls its full form with offset 0.
 */
package com.rentedex.api;

import android.util.Log;
import android.util.Xml;

import java.util.Calendar;

import org.apache.http.util.EncodingUtils;

public class Helper {
	public Helper() {}

	/**
	 * Masking the sign-extended byte gives 0..255, so (byte)0xFE, which Java holds as -2, comes
	 * back as 254.
	 */
	public static short JavaUnsignedByte(byte b) {
		return (short)((short)b & (short)0x00FF);
	}

	/**
	 * Widening with the 0xFFFFFFFFL mask keeps the bit pattern, so -1 becomes 4294967295.
	 */
	public static long JavaUnsignedInt(int i) {
		return i & 0xFFFFFFFFL;
	}

	public static byte Bool2CAN(boolean IsBoolean) {
		if(IsBoolean) {
			return 1;
		}
		return 0;
	}

	/**
	 * Only the exact value 1 counts as true; 2 or 0xFF give false.
	 */
	public static boolean CAN2Bool(byte ByteData) {
		if (ByteData == 1) {
			return true;
		}
		return false;  //most likely ByteData == 0
	}

	public static int CAN2Byte(byte[] Bytes) {
		return CAN2Byte(Bytes, 0);
	}

	//Casts signed byte to unsigned
	public static int CAN2Byte(byte[] Bytes, int Offset) {
		return JavaUnsignedByte(Bytes[Offset]);
	}

	public static int CAN2Int16(byte[] Bytes) {
		return CAN2Int16(Bytes, 0);
	}

	//CAN treats Bytes as Unsigned
	public static int CAN2Int16(byte[] Bytes, int Offset) {
		// Reads little-endian, with the low byte first: {0x34, 0x12} gives 0x1234 = 4660. There is
		// no length check, so a short array throws ArrayIndexOutOfBoundsException.
		return (JavaUnsignedByte(Bytes[Offset + 1]) << 8) | (JavaUnsignedByte(Bytes[Offset]) << 0);
	}

	public static long CAN2Int32(byte[] Bytes) {
		return CAN2Int32(Bytes, 0);
	}

	//CAN treats Bytes as Unsigned
	public static long CAN2Int32(byte[] Bytes, int Offset) {
		// With fewer than four bytes left this returns 0, the same value as a real zero field.
		if (Offset + 4 > Bytes.length) {
			return 0;
		}

		// The top byte is cast to long before the shift, so a byte of 0x80 or above stays positive
		// instead of sign-extending. The lower terms fit in 24 bits as ints.
		return ((long)JavaUnsignedByte(Bytes[Offset + 3]) << 24) |
		(JavaUnsignedByte(Bytes[Offset + 2]) << 16) |
		(JavaUnsignedByte(Bytes[Offset + 1]) << 8) |
		(JavaUnsignedByte(Bytes[Offset]) << 0);
	}

	/**
	 * Keeps only printable ASCII from 32 to 126 and drops every other byte without a placeholder.
	 * Bytes of 0x80 and above are negative in Java, so they fail the test.
	 */
	public static String CAN2String(byte[] DataBuffer) {
		String DataString = "";
		for( int i = 0 ; i < DataBuffer.length; i++ ) {
			if ((DataBuffer[i] >= 32) && (DataBuffer[i] <= 126)) {
				DataString = DataString + (char)DataBuffer[i];
		    }
		}
		return DataString;
	}

	/**
	 * Writes the low 16 bits big-endian, so 0x1234 gives {0x12, 0x34}; any higher bits are
	 * dropped.
	 */
	public static byte[] Short2Bytes(int intValue) {
		byte[] intBytes = new byte[2];

		intBytes[0] = (byte) ((intValue & 0xFF00) >> 8);
		intBytes[1] = (byte) ((intValue & 0x00FF) >> 0);

		return intBytes;
	}

	/**
	 * Big-endian, the reverse of the order CAN2Int32 reads, so its output does not round-trip
	 * through CAN2Int32.
	 */
	public static byte[] Int2Bytes(int intValue) {
		long uintValue = JavaUnsignedInt(intValue);
		byte[] intBytes = new byte[4];

		intBytes[0] = (byte) ((uintValue & 0xFF000000L) >> 24);
		intBytes[1] = (byte) ((uintValue & 0x00FF0000L) >> 16);
		intBytes[2] = (byte) ((uintValue & 0x0000FF00L) >> 8);
		intBytes[3] = (byte) ((uintValue & 0x000000FFL) >> 0);

		return intBytes;
	}

	/**
	 * Big-endian counterpart of CAN2Int16; it reads back what Short2Bytes writes.
	 */
	public static int BytesToUInt16(byte[] byteArray, int offset) {
		return (JavaUnsignedByte(byteArray[offset]) << 8) | JavaUnsignedByte(byteArray[offset + 1]);
	}

	public static long BytesToUInt32(byte[] byteArray, int offset) {
		return ((long)JavaUnsignedByte(byteArray[offset]) << 24) |
		JavaUnsignedByte(byteArray[offset + 1]) << 16 |
		JavaUnsignedByte(byteArray[offset + 2]) << 8 |
		JavaUnsignedByte(byteArray[offset + 3]);
	}

	/**
	 * Big-endian. The result is negative when the first byte is 0x80 or above, because all 64 bits
	 * are used.
	 */
	public static long BytesToInt64 (byte[] byteArray, int offset) {
		return ((long)JavaUnsignedByte(byteArray[offset]) << 56) |
		((long)JavaUnsignedByte(byteArray[offset + 1]) << 48) |
		((long)JavaUnsignedByte(byteArray[offset + 2]) << 40) |
		((long)JavaUnsignedByte(byteArray[offset + 3]) << 32) |
		((long)JavaUnsignedByte(byteArray[offset + 4]) << 24) |
		((long)JavaUnsignedByte(byteArray[offset + 5]) << 16) |
		((long)JavaUnsignedByte(byteArray[offset + 6]) << 8) |
		((long)JavaUnsignedByte(byteArray[offset + 7]));
	}

	/**
	 * The same 64-bit read as BytesToInt64 but little-endian, with byteArray[offset] as the lowest
	 * byte.
	 */
	public static long BitConverter64(byte[] byteArray, int offset) {
		return ((long)(byteArray[offset + 7] & 0xFF) << 56) |
		((long)(byteArray[offset + 6] & 0xFF) << 48) |
		((long)(byteArray[offset + 5] & 0xFF) << 40) |
		((long)(byteArray[offset + 4] & 0xFF) << 32) |
		((long)(byteArray[offset + 3] & 0xFF) << 24) |
		((long)(byteArray[offset + 2] & 0xFF) << 16) |
		((long)(byteArray[offset + 1] & 0xFF) << 8) |
		(long)(byteArray[offset] & 0xFF);
	}

	public static boolean IsHexFF(byte[] DataBytes) {
		return IsHexFF(DataBytes, 0, 1);
	}

	public static boolean IsHexFF(byte[] DataBytes, int Offset) {
		return IsHexFF(DataBytes, Offset, 1);
	}

	public static boolean IsHexFF16(byte[] DataBytes) {
		return IsHexFF(DataBytes, 0, 2);
	}

	public static boolean IsHexFF16(byte[] DataBytes, int Offset) {
		return IsHexFF(DataBytes, Offset, 2);
	}

	public static boolean IsHexFF32(byte[] DataBytes) {
		return IsHexFF(DataBytes, 0, 4);
	}

	public static boolean IsHexFF32(byte[] DataBytes, int Offset) {
		return IsHexFF(DataBytes, Offset, 4);
	}

	/**
	 * A range that runs past the end of the array counts as all 0xFF, so a buffer that is too
	 * short passes the test instead of throwing.
	 */
	private static boolean IsHexFF(byte[] DataBytes, int Offset, int Length) {
		if ((Offset + Length) > DataBytes.length) {
			return true;
		}

		for (int i = Offset; i < (Offset + Length); i++) {
			if (JavaUnsignedByte(DataBytes[i]) != 0xFF) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 100 C gives 100 * 1.8 + 32 = 212 F.
	 */
	public static float CelciusToFarenheit(float Temp) {
		return (Temp * 1.8f) + 32;
	}

	public static float FarenheitToCelcius(float Temp) {
		return (Temp - 32) / 1.8f;
	}

	public static long GetDateTimeNow() {
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Milliseconds elapsed since PrevTime, which must come from GetDateTimeNow or the same clock.
	 */
	public static long TimeDiff(long PrevTime) {
		return GetDateTimeNow() - PrevTime;
	}

	/**
	 * Reads a length-prefixed string. The byte at offset is an unsigned count from 0 to 255, and
	 * that many following bytes are decoded as UTF-8, so {3, 'a', 'b', 'c'} gives "abc".
	 */
	public static String GetAdapterString(byte[] DataBuffer, int offset) {
		int BufferLen = JavaUnsignedByte(DataBuffer[offset]);
		return new String(EncodingUtils.getString(DataBuffer, offset + 1, BufferLen, Xml.Encoding.UTF_8.toString()));
	}

	/**
	 * Folds the sum into one byte by adding its high part back onto its low part until it fits,
	 * then complements it. 0x1FF = 511 becomes 1 + 255 = 256, then 1 + 0 = 1, and the result is
	 * 0xFF - 1 = 254. A negative Sum skips the loop unfolded.
	 */
	public static int GenerateChecksum(int Sum) {
		while (Sum > 0xFF) {
			Sum = (Sum / 256) + (Sum % 256);
		}
		return 0xFF - Sum;
	}

	public static byte CalcChecksum(byte[] Buffer) {
		return CalcChecksum(Buffer, 0);
	}

	/**
	 * Adds each byte from Offset to the end with end-around carry, then complements the total. For
	 * {0xF0, 0x20}, 0xF0 + 0x20 = 0x110, which wraps to 0x10 plus a carry, giving 0x11, and the
	 * result is 0xEE. An empty range returns 0xFF.
	 */
	public static byte CalcChecksum(byte[] Buffer, int Offset) {
		byte Sum = 0x00;
		byte Checksum = 0x00;

		for ( int i = Offset ; i < Buffer.length; i++ ) {
			Sum = (byte) (JavaUnsignedByte(Checksum) + JavaUnsignedByte(Buffer[i]));

			//Check for arithmetic overflow
			//If arithmetic overflow, add the carry back in
			if (JavaUnsignedByte(Sum) == (JavaUnsignedByte(Checksum) + JavaUnsignedByte(Buffer[i]))) {
				Checksum = Sum;
			} else {
				// The most a wrapped sum can reach is 0x1FE, which truncates to 0xFE, so adding
				// the carry never wraps again.
				Checksum = (byte) (Sum + 1) ;
			}
		}
		return (byte)(0xFF - Checksum);
	}

	/**
	 * Builds "<class of o>, Cause:<exception class>, Message:<text>" and leaves out the message
	 * part when it is null. Both o and e must be non-null.
	 */
	public static String GetErrorMessage(Object o, Exception e) {
		String Message = o.getClass().getName();
		if (e.getClass().getName() != null) {
			Message = Message + ", Cause:" + e.getClass().getName();
		}
		if (e.getMessage() != null) {
			Message = Message + ", Message:" + e.getMessage();
		}
		return Message;
	}

	/**
	 * Picks a prefix by code, then appends ErrorMessage with each "::" replaced by CRLF, so
	 * (CommError, "a::b") gives "Communication Error=a\r\nb". Not_Used_1 returns "" and ignores
	 * the text, and an unknown code yields the text alone. ErrorMessage must not be null.
	 */
	public static String FormatErrorMessage(byte ErrorMessageNo, String ErrorMessage) {
		String Message = "";

		switch (ErrorMessageNo) {
			case Const.ExceptionError:
				Message = "Exception: Error=";
				break;
			case Const.InputBufferFull:
				Message = "Adapter's Input Message Buffer is Full";
				break;
			case Const.ReplyBufferFull:
				Message = "Adapter's Reply Buffer is Full";
				break;
			case Const.CANSendTimeout:
				Message = "Adapter's CAN Bus Send Timeout, Time=";
				break;
			case Const.CANFilterOverflow:
				Message = "Adapter's CAN Filters are Full, Filters Count=";
				break;
			case Const.J1708BufferFull:
				Message = "Adapter's J1708 Buffer is Full";
				break;
			case Const.J1708MessageBufferFull:
				Message = "Adapter's J1708 Message Buffer is Full";
				break;
			case Const.Not_Used_1:
				return "";
			case Const.NotificationMessage:
				Message = "Adapter Notification";
				break;
			case Const.InputChecksumError:
				Message = "Adapter's Input Received a Checksum Error";
				break;
			case Const.CommError:
				Message = "Communication Error=";
				break;
			case Const.MemoryLow:
				Message = "Adapter's Memory is Low: Memory=";
				break;
			case Const.MemoryCritical:
				Message = "Adapter's Memory is Critical: Memory=";
				break;
		}

		return Message + ErrorMessage.replace("::", Const.CrLf);
	}

	/**
	 * Logs at debug level under the tag "rentedex".
	 */
	public static void DebugPrint(String msg) {
		Log.d("rentedex", msg);
	}
}
