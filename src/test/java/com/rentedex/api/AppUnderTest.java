package com.rentedex.api;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test base that plays the app: a RenteDex with its handler on a background looper, and the adapter
 * stand-in.
 */
public abstract class AppUnderTest
{
	protected Context context;
	protected AdapterStandIn standIn;
	protected RenteDex renteDex;
	protected final LinkedBlockingQueue<Message> states = new LinkedBlockingQueue<Message>();
	protected final List<ConnectionStates> seen = new ArrayList<ConnectionStates>();
	private HandlerThread appThread;

	@Before
	public void createApp()
	{
		context = RuntimeEnvironment.getApplication();
		standIn = new AdapterStandIn(context);
		appThread = new HandlerThread("app");
		appThread.start();
		Handler handler = new Handler(appThread.getLooper())
		{
			@Override
			public void handleMessage(Message message)
			{
				// The looper recycles the message once handleMessage returns, so a copy is queued
				// for the test thread.
				states.add(Message.obtain(message));
			}
		};
		renteDex = new RenteDex(context, handler);
		// The bus flags are static: each test starts from the defaults, J1939 only
		renteDex.SetIgnoreJ1939(false);
		renteDex.SetIgnoreJ1708(true);
		renteDex.SetSecurity(false, false, "", "");
		renteDex.SetForce500kBus(false);
		renteDex.SetJ1708KeepPortOpen(false);
		// The connection-failure tests' expected attempt counts and waits depend on these limits.
		renteDex.SetMaxConnectAttempts(2);
		renteDex.SetMaxReconnectAttempts(3);
	}

	@After
	public void closeApp()
	{
		renteDex.Dispose();
		standIn.stop();
		appThread.quit();
	}

	/**
	 * Waits for the state and returns its message text; fails with the states seen on the way.
	 */
	protected String await(ConnectionStates state, long seconds) throws InterruptedException
	{
		// With seconds = 10 the deadline is 10000 ms ahead.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end)
		{
			// States polled before the one awaited are consumed. Awaits must be made in the order
			// the states arrive, or the later state is already gone.
			Message message = states.poll(50, TimeUnit.MILLISECONDS);
			if (message == null)
				continue;
			// Maps message.what by ordinal, so the order of ConnectionStates constants must match
			// the values the app sends.
			ConnectionStates got = ConnectionStates.values()[message.what];
			// seen keeps every state across all awaits in a test, so tests can assert a state
			// never appeared.
			seen.add(got);
			if (got == state)
				return (String)message.obj;
		}
		fail("No " + state + " after " + seconds + " s; seen " + seen);
		// fail throws, so this return is never reached, but Java still requires it.
		return null;
	}

	protected String await(ConnectionStates state) throws InterruptedException
	{
		return await(state, 10);
	}

	/**
	 * Waits up to 10 s for the condition; fails with the text when it stays false.
	 */
	protected void until(String what, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// The condition is read on the test thread while readings change on other threads, so it
		// is polled every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail(what);
			Thread.sleep(20);
		}
	}

	protected static byte[] bytes(int... values)
	{
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte)values[i];
		return result;
	}

	protected static byte[] le32(long value)
	{
		// Low byte first. 0x01020304 gives {04, 03, 02, 01}. A long parameter lets values above
		// Integer.MAX_VALUE, such as 2_575_000_000, fit in four bytes.
		return new byte[] { (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) };
	}

	protected static byte[] join(byte[] a, byte[] b)
	{
		// Returns the bytes of a followed by the bytes of b.
		byte[] joined = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}

	protected void connect() throws InterruptedException
	{
		renteDex.Connect();
		await(ConnectionStates.IsReady);
	}
}
