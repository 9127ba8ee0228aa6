package com.e1c.mobile;

import android.os.AsyncTask;

/**
 * A TLS connection that the core keeps up: while running, a connection that cannot be made is tried again after
 * a delay that grows by a second each time, up to about five (NetworkAsyncTask's back-off). Each connection made
 * reaches the core.
 */
public final class RetryingClient
{
	/**
	 * The back-off starts again from this value after each connection made.
	 */
	public static final long FIRST_RETRY_DELAY = 1000L;

	public final long nativeHandle;
	public final String host;
	public final int port;

	/**
	 * Grows with each failed try, by NetworkAsyncTask.
	 */
	public long retryDelay = FIRST_RETRY_DELAY;
	public boolean running;
	public SimpleSSLSocket socket;

	public static native void NativeOnConnected(long nativeHandle, SimpleSSLSocket socket);

	public RetryingClient(long nativeHandle, String host, int port)
	{
		this.nativeHandle = nativeHandle;
		this.host = host;
		this.port = port;
	}

	public synchronized void start()
	{
		running = true;
		reconnect();
	}

	public synchronized void stop()
	{
		running = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/** Connects afresh; on failure the next try is scheduled after the back-off. */
	public synchronized void reconnect()
	{
		if (socket != null)
			socket.close();
		socket = new SimpleSSLSocket(host, port);
		// This blocks until the handshake ends, and since the method is synchronized, start and
		// stop wait for it too.
		if (socket.connect()) {
			retryDelay = FIRST_RETRY_DELAY;
			NativeOnConnected(nativeHandle, socket);
		} else {
			// Cleared so that stop finds nothing to close while a retry is pending.
			socket = null;
			new NetworkAsyncTask(1, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
