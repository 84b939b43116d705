package com.rentedex.example;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rentedex.api.AdapterStandIn;
import com.rentedex.api.ConnectionStates;
import com.rentedex.api.J1939;
import com.rentedex.api.RenteDex;
import com.rentedex.api.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does: RenteDex with its handler, Connect, wait for IsReady, GetEngineData1, print
 * what came back, Disconnect. It runs under Robolectric against the adapter stand-in, which is
 * given one EEC1 frame (1200 rpm, 40 % torque) to serve.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineDataExample
{
	/**
	 * Filled on the handler's looper thread and drained on the test thread. It is unbounded, so
	 * handleMessage never blocks however many states arrive before anyone polls.
	 */
	private final LinkedBlockingQueue<ConnectionStates> states = new LinkedBlockingQueue<ConnectionStates>();

	@Test
	public void run() throws InterruptedException
	{
		Context context = RuntimeEnvironment.getApplication();
		AdapterStandIn adapter = new AdapterStandIn(context);
		// In J1939 scaling, bytes 4–5 little-endian are 0x2580 = 9600, and at 0.125 rpm per bit
		// that gives the 1200 rpm. Byte 3, 165, minus the 125 offset gives the 40 % actual torque.
		adapter.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, (byte)0xF1, (byte)135, (byte)165, (byte)0x80, (byte)0x25, (byte)0, (byte)0xFF, (byte)0xFF);

		HandlerThread appThread = new HandlerThread("app");
		appThread.start();
		Handler handler = new Handler(appThread.getLooper())
		{
			@Override
			public void handleMessage(Message message)
			{
				// message.what is taken as a ConnectionStates ordinal; a value outside the enum
				// would throw here on the looper thread.
				ConnectionStates state = ConnectionStates.values()[message.what];
				// The message text is printed only when it is neither null nor empty, so plain
				// state changes show just the state name.
				System.out.println("State: " + state + (message.obj == null || message.obj.equals("") ? "" : " " + message.obj));
				states.add(state);
			}
		};

		RenteDex renteDex = new RenteDex(context, handler);
		renteDex.Connect();
		// Intermediate states such as Connecting and Connected are consumed and dropped by
		// awaitState on the way to IsReady.
		awaitState(ConnectionStates.IsReady);
		System.out.println("Adapter firmware " + renteDex.FirmwareVersion() + ", hardware " + renteDex.HardwareVersion() + ", serial " + renteDex.SerialNo());

		renteDex.GetEngineData1();
		awaitState(ConnectionStates.DataChanged);
		System.out.println("RPM: " + Vehicle.RPM);
		System.out.println("Torque: " + Vehicle.PctTorque + " %, driver demand " + Vehicle.DrvPctTorque + " %, mode " + Vehicle.TorqueMode);

		// Disconnect is awaited before Dispose, so the Disconnected state still reaches the
		// handler while the looper is alive. The looper thread is quit last.
		renteDex.Disconnect();
		awaitState(ConnectionStates.Disconnected);
		renteDex.Dispose();
		adapter.stop();
		appThread.quit();
	}

	/**
	 * Skips every state that is not the wanted one. The 30 s limit applies to each poll, not to
	 * the whole wait, so a steady stream of other states can keep it waiting longer.
	 */
	private void awaitState(ConnectionStates wanted) throws InterruptedException
	{
		ConnectionStates state;
		do
		{
			state = states.poll(30, TimeUnit.SECONDS);
			if (state == null)
				throw new IllegalStateException("No " + wanted + " from the adapter");
		} while (state != wanted);
	}
}
