/*
 * Wraps a plain TCP socket to host and port behind StreamConnection, and opens it only when
 * isConnected is first called, with a ten-second connect timeout. The stream getters hand back the
 * socket's streams and report any failure as a BluetoothException with code 4. Equality and hash
 * use only host and port, so two links to one endpoint are equal whether or not they are
 * connected.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;

/**
 * TCP link to a network printer; the socket opens on first use, and two links are equal when they reach the same
 * host and port.
 */
public class TcpConnection implements StreamConnection {
	public static final int CONNECT_TIMEOUT = 10000;

	public Socket socket;
	public String host;
	public int port;

	@Override
	public boolean isConnected() {
		if (socket == null) {
			try {
				Socket opened = new Socket();
				opened.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				// The socket is stored only after connect succeeds, so a failed attempt leaves it
				// null and the next call tries again.
				socket = opened;
			} catch (IOException e) {
				return false;
			}
		}
		// A socket that was opened and later closed stays non-null, so this returns false rather
		// than reconnecting.
		return socket.isConnected() && !socket.isClosed();
	}

	@Override
	public OutputStream openOutputStream() throws BluetoothException {
		try {
			// Until isConnected has opened the socket it is null, and the resulting
			// NullPointerException becomes the same code 4 error.
			return socket.getOutputStream();
		} catch (IOException | NullPointerException e) {
			throw new BluetoothException("Cannot write to " + host + ":" + port, 4);
		}
	}

	@Override
	public InputStream openInputStream() throws BluetoothException {
		try {
			return socket.getInputStream();
		} catch (IOException | NullPointerException e) {
			throw new BluetoothException("Cannot read from " + host + ":" + port, 4);
		}
	}

	@Override
	public void close() throws BluetoothException {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			throw new BluetoothException(e.getMessage(), 4);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TcpConnection && ((TcpConnection) other).port == port
				&& Objects.equals(((TcpConnection) other).host, host);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port);
	}
}
