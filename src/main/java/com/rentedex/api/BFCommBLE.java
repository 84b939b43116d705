/*
 * Links to a Bluetooth LE adapter that advertises AdapterName, switches on notifications for its
 * data and client packet characteristics, and queues every notified value in readBuffer for
 * GetData. Connect runs connectLink, which calls openLink. openLink scans, connects GATT,
 * discovers services and writes each notification descriptor, waiting after every step on
 * linkEvent, which GattCallback releases as the stack reports back. writeDone lets SendData keep
 * one characteristic write outstanding at a time. When a connected link drops without a requested
 * disconnect, the callback starts reconnectLink on a new thread.
 */
package com.rentedex.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 Bluetooth LE Communications class
 */
@SuppressLint("MissingPermission")
public class BFCommBLE extends BFComm
{
    //
    //  Public members
    //
    public static final String AdapterName = "RenteDex LE";
    //
    //  Client packet constants
    //
    public static final byte ClientPacket1 = 3;
    public static final byte ClientPacket2 = 4;
    public static final byte ClientPacket3 = 5;
    /**
     * SendData picks the first of these lengths that holds the message: 10 bytes go on packet 1,
     * 20 on packet 2, 100 on packet 3, and 300 are not sent.
     */
    public static final int ClientPacket1Length = 16;
    public static final int ClientPacket2Length = 32;
    public static final int ClientPacket3Length = 264;
    //
    //  UUIDs
    //
    public static final String GenericAccessServiceUUID = "00001800-0000-1000-8000-00805F9B34FB";
    public static final String GenericAttributeServiceUUID = "00001801-0000-1000-8000-00805F9B34FB";
    /**
     * Descriptor that openLink writes with ENABLE_NOTIFICATION_VALUE on each notifying
     * characteristic.
     */
    public static final String ClientCharacteristicConfigUUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * openLink and onServicesDiscovered accept a device only when both this and the client service
     * are present.
     */
    public static final String AdapterServiceUUID = "B65D50EF-DB0A-4F24-9E32-189BF1D5F6D5";
    public static final String ClientServiceUUID = "1D7F10C5-A793-43D5-82B2-464A74E795BE";
    /**
     * Notifications from this and the J1708 characteristic arrive in onCharacteristicChanged and
     * go to readBuffer unchanged.
     */
    public static final String J1939DataCharacteristicUUID = "C5A7757D-04E7-410A-AA0F-2614427FB1F6";
    public static final String J1708DataCharacteristicUUID = "B972D4E5-238C-43A3-8DAB-C3265268B978";
    public static final String ClientPacket1CharacteristicUUID = "4526E59B-A6E6-40EA-A842-972883E7FB3C";
    public static final String ClientPacket2CharacteristicUUID = "DE106755-294C-4B02-8103-06BE37461300";
    public static final String ClientPacket3CharacteristicUUID = "17E7A79A-9BCC-4F15-9508-C84CC9179101";

    /**
     * Set by openLink and cleared by closeLink before it disconnects, so events from an old
     * connection fail the changed == gatt check in the callback.
     */
    private BluetoothGatt gatt;
    /**
     * Index order matches the lengths array in SendData; null while no link is open.
     */
    private BluetoothGattCharacteristic[] clientPackets;
    /**
     * linkEvent starts empty and gets one permit per connect, disconnect, service discovery or
     * descriptor write event; writeDone starts with one permit, taken per write and given back in
     * onCharacteristicWrite.
     */
    private final Semaphore linkEvent = new Semaphore(0), writeDone = new Semaphore(1);
    /**
     * closing is set by closeLink so that the disconnect it causes starts no reconnect.
     */
    private volatile boolean servicesFound, closing;

    public BFCommBLE(Context context, RenteDex renteDex)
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
        // This class has no reader thread, so null is passed; the wait for the disconnect happens
        // in closeLink instead.
        return disconnectLink(null, WaitForDisconnect);
    }
    @Override
    public boolean Reconnect()
    {
        return reconnectLink();
    }
    /**
     * Writes the message on the smallest client packet characteristic that holds it, one write at
     * a time.
     */
    @Override
    public void SendData(byte[] DataBuffer)
    {
        // Local copy, so a closeLink that nulls gatt during the send does not lead to a call on
        // null.
        BluetoothGatt current = gatt;
        int[] lengths = { ClientPacket1Length, ClientPacket2Length, ClientPacket3Length };
        if (current == null || clientPackets == null || !IsConnected)
            return;
        for (int i = 0; i < lengths.length; i++)
        {
            if (DataBuffer.length <= lengths[i])
            {
                try
                {
                    // A permit not freed within one second drops the message. When the write is
                    // not accepted no callback will come, so the permit is given back here;
                    // otherwise onCharacteristicWrite frees it.
                    if (writeDone.tryAcquire(1, TimeUnit.SECONDS) && current.writeCharacteristic(clientPackets[i], DataBuffer, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS)
                        writeDone.release();
                }
                catch (InterruptedException e) { }
                return;
            }
        }
    }

    /**
     * Scans for AdapterName within AdvertisementTimeout, then connects GATT, finds the adapter and
     * client services and switches on notifications, all within DiscoveryTimeout.
     */
    @Override
    protected boolean openLink()
    {
        final BluetoothDevice[] found = new BluetoothDevice[1];
        final Semaphore advertised = new Semaphore(0);
        // The deadline is set before the scan, so scan time counts against discoveryTimeout; each
        // later wait gets the remainder, floored at zero.
        long end = System.currentTimeMillis() + RenteDex.discoveryTimeout;

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return false;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        ScanCallback scanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                // Only the first matching device is kept; getName may return null, which equals
                // rejects.
                if (found[0] == null && AdapterName.equals(result.getDevice().getName()))
                {
                    found[0] = result.getDevice();
                    advertised.release();
                }
            }
        };
        raiseState(ConnectionStates.Discovering);
        scanner.startScan(null, null, scanCallback);
        try
        {
            // The return value is not needed, since found[0] tells whether the adapter was seen.
            advertised.tryAcquire(RenteDex.advertisementTimeout, TimeUnit.MILLISECONDS);
            scanner.stopScan(scanCallback);
            if (found[0] == null)
                return false;
            // Drops permits left from an earlier link, such as closeLink's disconnect event, so
            // the waits below count only this connection's events.
            linkEvent.drainPermits();
            servicesFound = false;
            closing = false;
            gatt = found[0].connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
            // Waits for the connection event, asks for service discovery, waits for
            // onServicesDiscovered and checks that it found both services; any false or timed-out
            // step closes the link.
            if (!linkEvent.tryAcquire(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS) || !gatt.discoverServices()
                    || !linkEvent.tryAcquire(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS) || !servicesFound)
            {
                closeLink();
                return false;
            }
            BluetoothGattService adapterService = gatt.getService(UUID.fromString(AdapterServiceUUID));
            BluetoothGattService clientService = gatt.getService(UUID.fromString(ClientServiceUUID));
            // Both services are known to exist here; a missing characteristic makes the loop below
            // throw NullPointerException, which the catch handles by closing the link.
            clientPackets = new BluetoothGattCharacteristic[] { clientService.getCharacteristic(UUID.fromString(ClientPacket1CharacteristicUUID)),
                    clientService.getCharacteristic(UUID.fromString(ClientPacket2CharacteristicUUID)), clientService.getCharacteristic(UUID.fromString(ClientPacket3CharacteristicUUID)) };
            BluetoothGattCharacteristic[] notifying = { adapterService.getCharacteristic(UUID.fromString(J1939DataCharacteristicUUID)),
                    adapterService.getCharacteristic(UUID.fromString(J1708DataCharacteristicUUID)), clientPackets[0], clientPackets[1], clientPackets[2] };
            // Descriptors are written one at a time, each waiting for onDescriptorWrite, since the
            // GATT client runs one such operation at a time.
            for (BluetoothGattCharacteristic characteristic : notifying)
            {
                BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString(ClientCharacteristicConfigUUID));
                if (!gatt.setCharacteristicNotification(characteristic, true) || config == null
                        || gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothGatt.GATT_SUCCESS
                        || !linkEvent.tryAcquire(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS))
                {
                    closeLink();
                    return false;
                }
            }
            // Resets writeDone to exactly one permit, whatever a previous link left behind.
            writeDone.drainPermits();
            writeDone.release();
            // AdapterId holds the device's Bluetooth address.
            AdapterId = found[0].getAddress();
            IsConnected = true;
            return true;
        }
        catch (Exception e)
        {
            closeLink();
            return false;
        }
    }
    /**
     * Disconnects GATT, waiting up to BleDisconnectWaitTime for the adapter to let go, and closes
     * it.
     */
    @Override
    protected void closeLink()
    {
        // Fields are cleared first so SendData stops at once and the disconnect callback, no
        // longer seeing changed == gatt, starts no reconnect.
        BluetoothGatt current = gatt;
        gatt = null;
        clientPackets = null;
        if (current == null)
            return;
        closing = true;
        linkEvent.drainPermits();
        current.disconnect();
        try
        {
            // Waits up to bleDisconnectWaitTime for the disconnected callback, then closes the
            // GATT client even if it never came.
            linkEvent.tryAcquire(RenteDex.bleDisconnectWaitTime, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) { }
        current.close();
    }

    /**
     * Runs on the Bluetooth stack's threads and talks to openLink, closeLink and SendData only
     * through the semaphores, flags and readBuffer.
     */
    private class GattCallback extends BluetoothGattCallback
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState)
        {
            // Every connected or disconnected report releases linkEvent, waking whichever wait
            // openLink or closeLink is in.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                linkEvent.release();
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // A link lost while connected is reconnected on a thread of its own
                if (!closing && IsConnected && !disconnectRequested && changed == gatt)
                    new Thread(BFCommBLE.this::reconnectLink, "BFCommBLE-reconnect").start();
                linkEvent.release();
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt discovered, int status)
        {
            // True only for a successful discovery that found both the adapter and the client
            // service.
            servicesFound = status == BluetoothGatt.GATT_SUCCESS && discovered.getService(UUID.fromString(AdapterServiceUUID)) != null
                    && discovered.getService(UUID.fromString(ClientServiceUUID)) != null;
            linkEvent.release();
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt written, BluetoothGattDescriptor descriptor, int status)
        {
            linkEvent.release();
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status)
        {
            // Frees the next SendData whatever the write status was.
            writeDone.release();
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic, byte[] value)
        {
            // Both overloads queue the value as received; the one with a value parameter is used
            // on newer platform levels, the deprecated one reads the value from the
            // characteristic.
            readBuffer.add(value);
        }
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic)
        {
            readBuffer.add(characteristic.getValue());
        }
    }
}
