package com.e1c.mobile;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * A raw TLS connection for the core. Each step runs off the calling thread (NetworkAsyncTask mode 0 connects,
 * SocketIoThread reads, writes and closes), and the caller waits for it on buffer.
 */
public final class SimpleSSLSocket
{
	public final String host;
	public final int port;
	public final ReadBuffer buffer = new ReadBuffer();

	public SSLSocket sslSocket;
	public OutputStream outputStream;
	public InputStream inputStream;

	public SimpleSSLSocket(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/** Connects and completes the handshake; false when either fails. */
	public boolean connect()
	{
		try {
			// get() blocks until the task ends; any exception, including an interrupt, counts as a
			// failed connect.
			new NetworkAsyncTask(0, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		} catch (Exception e) {
			return false;
		}
		// Success means the task set both streams.
		return inputStream != null && outputStream != null;
	}

	/** Reads at most max bytes into data: the count read, or -1 at the end of the stream or on an error. */
	public int read(byte[] data, int max)
	{
		return transfer(1, data, max);
	}

	/** Writes length bytes of data: length, or -1 on an error. */
	public int write(byte[] data, int length)
	{
		return transfer(2, data, length);
	}

	public void close()
	{
		// The caller waits until the closing thread ends; an interrupt only cuts that wait short.
		SocketIoThread closing = new SocketIoThread(this, 0);
		closing.start();
		try {
			closing.join();
		} catch (InterruptedException ignored) {
		}
	}

	private int transfer(int mode, byte[] data, int length)
	{
		// Without streams (before a successful connect), no thread starts and the result is -1.
		if (inputStream == null || outputStream == null)
			return -1;
		synchronized (buffer) {
			buffer.data = data;
			buffer.length = length;
			// The thread is started while the lock is held. Its notify needs the same monitor,
			// which wait releases, so the wakeup cannot come before the wait begins.
			new SocketIoThread(this, mode).start();
			try {
				buffer.wait();
			} catch (InterruptedException e) {
				return -1;
			}
			// The I/O thread leaves its result count in buffer.length.
			return buffer.length;
		}
	}
}
