/*
 * Links to a bonded classic Bluetooth adapter over an RFCOMM socket, framing each sent payload as
 * MessagePrefix, a three-digit length, the data and MessageSuffix. openLink opens the socket and
 * starts a ReadThread that rebuilds frames from the stream and queues each payload in readBuffer.
 * When that stream ends while still connected, the same thread runs reconnectLink. SendData,
 * CheckSendBuffer and closeLink synchronize on the instance, so a close cannot null output during
 * a write.
 */
package com.rentedex.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 Classic Bluetooth Communications class
 */
@SuppressLint("MissingPermission")
public class BFCommBT2 extends BFComm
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
     * Bytes come from the platform default charset, one byte per ASCII letter, five in all.
     */
    public static byte[] MessagePrefix = dbeg.getBytes();
    public static byte[] MessageSuffix = "+DEND".getBytes();
    /**
     * Length digits are zero padded, so 7 bytes of data give 007.
     */
    public static final int NofLengthBytes = 3;
    /**
     * Largest payload sent or accepted; MaxMessageSize only sizes each socket read, so a longer
     * frame is rebuilt across reads in pending.
     */
    public static final int MaxMessageData = 259;
    public static final int MaxMessageSize = 264;

    private BluetoothSocket socket;
    private OutputStream output;
    /**
     * The current reader; Disconnect passes it so disconnectLink can join it.
     */
    private ReadThread readThread;

    public BFCommBT2(Context context, RenteDex renteDex)
    {
        super(context, renteDex);
    }

    @Override
    public boolean Connect()
    {
        return connectLink();
    }
    @Override
    public boolean Disconnect(boolean WaitForDisconnect)
    {
        // disconnectLink calls closeLink before joining, and closing the socket ends the reader's
        // blocking read so the join can finish.
        return disconnectLink(readThread, WaitForDisconnect);
    }
    @Override
    public boolean Reconnect()
    {
        return reconnectLink();
    }
    @Override
    public synchronized void CheckSendBuffer()
    {
        try
        {
            if (output != null)
                output.flush();
        }
        catch (IOException e) { }
    }
    /**
     * Sends one message as prefix, 3 ASCII length digits, data and suffix. A message longer than
     * MaxMessageData is not sent.
     */
    @Override
    public synchronized void SendData(byte[] DataBuffer)
    {
        // A payload longer than MaxMessageData is dropped without notice.
        if (output == null || DataBuffer.length > MaxMessageData)
            return;
        byte[] length = String.format("%03d", DataBuffer.length).getBytes();
        // For 7 data bytes: 5 prefix + 3 digits + 7 + 5 suffix = 20 bytes.
        byte[] message = new byte[MessagePrefix.length + NofLengthBytes + DataBuffer.length + MessageSuffix.length];
        System.arraycopy(MessagePrefix, 0, message, 0, MessagePrefix.length);
        System.arraycopy(length, 0, message, MessagePrefix.length, NofLengthBytes);
        System.arraycopy(DataBuffer, 0, message, MessagePrefix.length + NofLengthBytes, DataBuffer.length);
        System.arraycopy(MessageSuffix, 0, message, message.length - MessageSuffix.length, MessageSuffix.length);
        try
        {
            // Write errors are ignored; the reader thread notices a dead link when its read fails.
            output.write(message);
        }
        catch (IOException e) { }
    }

    /**
     * Connects to the bonded adapter named AdapterName, or with ConnectToLastAdapter to the one
     * whose address is the stored adapter id.
     */
    @Override
    protected boolean openLink()
    {
        BluetoothDevice device = null;
        BluetoothSocket newSocket = null;

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return false;
        // There is no break, so the last matching bonded device wins. With connectToLastAdapter
        // and a non-empty adapterId the address must match, otherwise the name; a null name does
        // not match.
        for (BluetoothDevice bonded : bluetoothAdapter.getBondedDevices())
        {
            if (RenteDex.connectToLastAdapter && !RenteDex.adapterId.equals("") ? bonded.getAddress().equals(RenteDex.adapterId) : AdapterName.equals(bonded.getName()))
                device = bonded;
        }
        if (device == null)
            return false;
        try
        {
            // The insecure variant connects without requiring an authenticated link key.
            if (renteDex.useInsecureConnection)
                newSocket = device.createInsecureRfcommSocketToServiceRecord(BT_UUID);
            else
                newSocket = device.createRfcommSocketToServiceRecord(BT_UUID);
            // Blocks until connected or throws IOException.
            newSocket.connect();
            socket = newSocket;
            output = socket.getOutputStream();
            AdapterId = device.getAddress();
            IsConnected = true;
            // Each link gets its own reader, tied to this socket.
            readThread = new ReadThread(socket, socket.getInputStream());
            readThread.start();
            return true;
        }
        catch (IOException e)
        {
            try
            {
                // A socket that failed to connect is closed before returning false.
                if (newSocket != null)
                    newSocket.close();
            }
            catch (IOException ex) { }
            return false;
        }
    }
    @Override
    protected synchronized void closeLink()
    {
        try
        {
            // Closing the socket makes the reader's blocked read throw, ending its loop.
            if (socket != null)
                socket.close();
        }
        catch (IOException e) { }
        socket = null;
        output = null;
    }

    /**
     * False when the marker would start before the buffer or run past its end.
     */
    private static boolean startsAt(byte[] buffer, int at, byte[] marker)
    {
        if (at < 0 || at + marker.length > buffer.length)
            return false;
        for (int i = 0; i < marker.length; i++)
            if (buffer[at + i] != marker[i])
                return false;
        return true;
    }

    /**
     * First index at or after from where marker starts, or -1 when there is none.
     */
    private static int indexOf(byte[] buffer, byte[] marker, int from)
    {
        for (int i = Math.max(from, 0); i <= buffer.length - marker.length; i++)
            if (startsAt(buffer, i, marker))
                return i;
        return -1;
    }

    /**
     * Reads the socket into a buffer of at most MaxCommBuffer bytes and queues each framed message.
     * A link that drops while connected is reconnected.
     */
    private class ReadThread extends Thread
    {
        /**
         * Compared with socket after the read loop ends, so a reader from a closed or replaced
         * link exits without reconnecting.
         */
        private final BluetoothSocket linkSocket;
        private final InputStream input;
        /**
         * Bytes received but not yet taken as a frame, carried from one read to the next.
         */
        private byte[] pending = new byte[0];

        ReadThread(BluetoothSocket linkSocket, InputStream input)
        {
            this.linkSocket = linkSocket;
            this.input = input;
        }

        @Override
        public void run()
        {
            byte[] chunk = new byte[MaxMessageSize];
            int count;
            try
            {
                // read returns -1 at end of stream, which ends the loop just as an IOException
                // does.
                while ((count = input.read(chunk)) > 0)
                {
                    byte[] joined = Arrays.copyOf(pending, pending.length + count);
                    System.arraycopy(chunk, 0, joined, pending.length, count);
                    // Keeps only the newest maxCommBuffer bytes: with a limit of 1000, 990 pending
                    // plus 20 read drops the oldest 10.
                    pending = Arrays.copyOfRange(joined, Math.max(0, joined.length - RenteDex.maxCommBuffer), joined.length);
                    takeMessages();
                }
            }
            catch (IOException e) { }
            // Reconnects on this thread; a successful openLink starts a fresh reader for the new
            // socket.
            if (linkSocket == socket && IsConnected && !disconnectRequested)
                reconnectLink();
        }

        private void takeMessages()
        {
            // Trace for +DBEG003abc+DEND: start 0, dataStart 8, length 3, end 11, suffix found at
            // 11, so abc is queued and the 16 consumed bytes are cut off.
            int start = indexOf(pending, MessagePrefix, 0);
            while (start >= 0)
            {
                int dataStart = start + MessagePrefix.length + NofLengthBytes;
                // The length digits have not all arrived yet; wait for more data.
                if (dataStart > pending.length)
                    break;
                int length = -1;
                try
                {
                    // Non-digit text throws, leaving length at -1 so this prefix is skipped below.
                    length = Integer.parseInt(new String(pending, start + MessagePrefix.length, NofLengthBytes));
                }
                catch (NumberFormatException e) { }
                int end = dataStart + length;
                // A usable length whose suffix has not fully arrived waits for the next read.
                if (length >= 0 && length <= MaxMessageData && end + MessageSuffix.length > pending.length)
                    break;
                // A bad length or a wrong suffix marks this prefix as noise, and the search
                // resumes from the next byte.
                if (length < 0 || length > MaxMessageData || !startsAt(pending, end, MessageSuffix))
                {
                    start = indexOf(pending, MessagePrefix, start + 1);
                    continue;
                }
                readBuffer.add(Arrays.copyOfRange(pending, dataStart, end));
                start = end + MessageSuffix.length;
                pending = Arrays.copyOfRange(pending, start, pending.length);
                start = indexOf(pending, MessagePrefix, 0);
            }
            // With no prefix left, only the last four bytes are kept, since a prefix may be split
            // across reads; otherwise the partial frame from its prefix on is kept.
            if (start < 0)
                pending = Arrays.copyOfRange(pending, Math.max(0, pending.length - MessagePrefix.length + 1), pending.length);
            else
                pending = Arrays.copyOfRange(pending, start, pending.length);
        }
    }
}
