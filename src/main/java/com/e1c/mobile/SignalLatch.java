/*
 * Thread handshake: the waiter sets signaled, then await blocks until signal clears it; a signal
 * that comes first makes await return at once.
 */
package com.e1c.mobile;

public final class SignalLatch
{
	public boolean signaled;

	public final synchronized void await()
	{
		if (signaled)
		{
			try {
				wait();
			} catch (InterruptedException ignored) {
			}
			signaled = false;
		}
	}

	public final synchronized void signal()
	{
		if (signaled)
		{
			signaled = false;
			notify();
		}
	}
}
