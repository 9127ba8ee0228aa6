/*
 * Runs one HTTP or HTTPS request for a native caller identified by a long handle, and streams the
 * status, headers, body chunks and errors back through static native callbacks. The caller creates
 * an instance, then sets headers, auth, timeout, redirect count and body, and finally calls
 * sendRequest. sendRequest loops over reconnects, Basic/NTLM/Negotiate challenge rounds and
 * 301/302 redirects before it reads the response. TLS socket factories live in SslConfig objects
 * cached under a digest of the certificate and pinning settings. All instances copy bodies through
 * one static buffer guarded by LOCK, and NTLM messages are encoded with the little-endian helpers
 * at the end.
 */
package com.e1c.mobile;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

public class HTTPConnectionImpl
{
	/**
	 * Every loop that reads into BUFFER synchronizes on this object, so concurrent requests copy
	 * body data one at a time.
	 */
	static public final Object LOCK = new Object();
	/**
	 * Shared scratch buffer, touched only inside synchronized (LOCK) blocks.
	 */
	static public final byte[] BUFFER = new byte[10000];

	static public final AllowAllHostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new AllowAllHostnameVerifier();
	/**
	 * Maps a Base64 MD5 key of the TLS settings to its SslConfig; a ConcurrentHashMap lets
	 * configureSsl iterate and remove entries while other requests put.
	 */
	static public final Map SSL_SESSION_CACHE = new ConcurrentHashMap();

	/**
	 * Flat list alternating name and value; applyRequestSettings reads it in pairs, so repeated
	 * names are all sent.
	 */
	public final ArrayList headers = new ArrayList(10);
	public final long nativeRequest;
	public final String method;

	/**
	 * Replaced by reconnect and set to null once sendRequest finishes; it stays null if the
	 * constructor failed, and then setters and sendRequest do nothing.
	 */
	public HttpURLConnection connection;
	/**
	 * Must support reset(), because reconnect rewinds it to resend the body on a new connection.
	 */
	public InputStream requestBody;
	/**
	 * Milliseconds; zero or negative selects the 1,000,000 ms fallback in applyRequestSettings.
	 */
	public int timeout;
	/**
	 * Zero stops redirects; a positive value is decremented per redirect, and a negative value is
	 * never decremented, so it never reaches zero.
	 */
	public int redirectsLeft;
	/**
	 * Bit mask of allowed schemes as tested in handleAuthChallenge: 0x01 Basic, 0x04 or 0x80
	 * Negotiate, 0x08 or 0x40 NTLM.
	 */
	public int authFlags;
	/**
	 * Zero until a scheme is chosen; afterwards it holds the matching bits of authFlags, which are
	 * also reported through NativeSetEffectiveAuth.
	 */
	public int authState;
	public String userName;
	public String password;

	static public HTTPConnectionImpl create(long nativeRequest, String url, String method)
	{
		return new HTTPConnectionImpl(nativeRequest, url, method);
	}

	/**
	 * A failure to open the URL, such as a malformed one, is reported at once and leaves
	 * connection null.
	 */
	public HTTPConnectionImpl(long nativeRequest, String url, String method)
	{
		this.nativeRequest = nativeRequest;
		this.method = method;

		try
		{
			openConnection(url);
		}
		catch (Exception e)
		{
			reportError(e);
		}
	}

	/**
	 * Picks the first non-null of the localized message, the message and toString(). The exception
	 * class then selects the code: a SocketTimeoutException is an InterruptedIOException, so
	 * timeouts get 28 as well.
	 */
	public final void reportError(Exception error)
	{
		String message = error.getLocalizedMessage();

		if (message == null)
			message = error.getMessage();

		if (message == null)
			message = error.toString();

		int code;

		if (error instanceof InterruptedIOException)
			code = 28;
		else if ((error instanceof ConnectException) || (error instanceof UnknownHostException))
			code = 7;
		else if ((error instanceof SSLPeerUnverifiedException) || (error instanceof SSLHandshakeException))
			code = 60;
		else
			code = 90;

		NativeError(this.nativeRequest, message, code);
	}

	public static native void NativeError(long nativeRequest, String message, int errorCode);

	public static native void NativeSetEffectiveAuth(long nativeRequest, int authType);

	public static native int NativeChooseClientCertificate(long nativeRequest, byte[][] issuers);

	public static native void NativeResultStatus(long nativeRequest, int statusCode);

	public static native void NativeAddResponseHeader(long nativeRequest, String header);

	public static native boolean NativeWriteResult(long nativeRequest, byte[] data, int length);

	public static native void NativeCalcMD4(byte[] data, byte[] hash);

	public void addRequestHeader(String name, String value)
	{
		headers.add(name);
		headers.add(value);
	}

	public void setAuth(int authFlags, int authState, String userName, String password)
	{
		this.authFlags = authFlags;
		this.authState = authState;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * For example, 30 seconds becomes 30000 ms.
	 */
	public void setTimeout(int timeoutSec)
	{
		timeout = timeoutSec * 1000;
	}

	public void setRedirectsNum(int num)
	{
		redirectsLeft = num;
	}

	/**
	 * Bodies of 1024 bytes or more use fixed-length streaming; smaller ones are left to
	 * HttpURLConnection's default buffering.
	 */
	public void setBody(byte[] body)
	{
		if ((connection == null) || (body == null))
			return;

		requestBody = new ByteArrayInputStream(body);
		connection.setDoOutput(true);

		if (body.length >= 1024)
			connection.setFixedLengthStreamingMode((long)body.length);
	}

	/**
	 * The caller supplies the length because the stream's size is not queried here.
	 */
	public void setBodyFromFile(NativeFileInputStream fileInputStream, long length)
	{
		if (connection == null)
			return;

		requestBody = fileInputStream;
		connection.setDoOutput(true);

		if (length >= 1024)
			connection.setFixedLengthStreamingMode(length);
	}

	/**
	 * Automatic redirects are off so that followRedirect can count them and resend the body
	 * itself.
	 */
	public final void openConnection(String url) throws IOException
	{
		connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(true);
	}

	/**
	 * Each value of a multi-valued header goes to native code as its own "name: value" line.
	 */
	public final void readResponseHeaders()
	{
		Map<String, List<String>> headers = connection.getHeaderFields();

		if (headers.size() > 0)
		{
			for (String header : headers.keySet())
			{
				List<String> values = headers.get(header);

				if (values != null)
					for (String value : values)
						NativeAddResponseHeader(nativeRequest, header + ": " + value);
			}
		}
	}

	/**
	 * API 22 and later remove cookies asynchronously and then flush; older versions wrap the
	 * removal between startSync and stopSync/sync.
	 */
	static public void clearCookies()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			try
			{
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookies(new BooleanValueCallback());
				cookieManager.flush();
			}
			catch (Throwable e)
			{
			}
		}
		else
		{
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(App.sActivity);
			cookieSyncManager.startSync();

			try
			{
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
			}
			catch (Throwable e)
			{
			}

			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
	}

	/**
	 * The outer loop labelled request restarts after each redirect, and the inner loop repeats for
	 * auth rounds and reconnects after an I/O error. Every path that is not a continue ends at
	 * break request, after either a delivered response or a reportError call. The finally block
	 * runs in both cases.
	 */
	public void sendRequest(byte[] clientCertContent, String clientCertPassword, boolean disableWeakKeys, boolean forceTls12, byte[][] clientCertIssuers, byte[][] pinnedPubKeys)
	{
		if (connection == null)
			return;

		SslConfig sslConfig = null;

		try
		{
			request:
			while (true)
			{
				// authentication data and reconnection count start over after each redirect
				Object[] authData = new Object[1];
				int reconnections = 0;

				while (true)
				{
					try
					{
						applyRequestSettings();
						addAuthHeader(authData);

						// Runs in every round because reconnect creates a new connection object
						// that has no socket factory yet.
						sslConfig = configureSsl(clientCertContent, clientCertPassword, disableWeakKeys, forceTls12, clientCertIssuers, pinnedPubKeys);

						long requestHandle = nativeRequest;

						// Records this request's handle on the shared SslConfig for the length of
						// the exchange; the finally block removes it.
						if (sslConfig != null)
							sslConfig.sessionHandle.set(requestHandle);

						// The body must be written before getResponseCode, which commits the
						// request.
						writeRequestBody();

						int responseCode;

						try
						{
							responseCode = connection.getResponseCode();
						}
						catch (ConnectException e)
						{
							throw e;
						}
						catch (SocketTimeoutException e)
						{
							throw e;
						}
						catch (IOException e)
						{
							// Connect failures and timeouts are rethrown at once; other I/O errors
							// are retried, so the fourth such failure on one target is rethrown.
							if (reconnections == 3)
								throw e;

							reconnections++;
							// Passes false because a failed exchange has no response stream to
							// drain.
							reconnect(connection.getURL().toString(), false);

							continue;
						}

						// A 401 is checked before redirects, and its retry stays in the inner
						// loop, so the authData collected so far is kept.
						if (handleAuthChallenge(authData))
							continue;

						// Restarting the outer loop resets authData and the reconnection count for
						// the new location.
						if (followRedirect())
							continue request;

						responseCode = connection.getResponseCode();

						NativeResultStatus(requestHandle, responseCode);
						readResponseHeaders();
						readResponseBody(responseCode);
					}
					catch (Exception e)
					{
						reportError(e);
					}

					// Reached after a delivered response or a reported error.
					break request;
				}
			}
		}
		finally
		{
			if (sslConfig != null)
			    sslConfig.sessionHandle.remove();

			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
		}
	}

	public final void applyRequestSettings() throws IOException
	{
		connection.setRequestMethod(method);
		// The 1,000,000 ms fallback is about 16.7 minutes.
		connection.setConnectTimeout((timeout <= 0) ? (1000 * 1000) : timeout);
	    connection.setReadTimeout((timeout > 0) ? timeout : (1000 * 1000));

		int size = headers.size();

		if (size > 0)
		{
			// Headers are applied again to every fresh connection that reconnect opens.
			for (int i = 0; i < size; i += 2)
				connection.addRequestProperty((String)headers.get(i), (String)headers.get(i + 1));
		}
	}

	/**
	 * Only 301 and 302 with a non-empty Location are followed; reconnect drains the old response
	 * and rewinds the body, and the method is left unchanged.
	 */
	public final boolean followRedirect() throws IOException
	{
		if (redirectsLeft == 0)
			return false;

		int responseCode = connection.getResponseCode();

		if ((responseCode != 301) && (responseCode != 302))
			return false;

		String newLocation = connection.getHeaderField("Location");

		if ((newLocation == null) || (newLocation.length() <= 0))
			return false;

		reconnect(newLocation, true);

		if (redirectsLeft > 0)
			redirectsLeft--;

		// the connection now leads to the new location, so the request is sent again there
		return true;
	}

	/**
	 * Returns true when the request must be resent on the fresh connection reconnect has opened.
	 * The first 401 picks a scheme from the first WWW-Authenticate entry whose token matches an
	 * allowed flag. Within each entry the checks run Negotiate, then NTLM, then Basic.
	 */
	public final boolean handleAuthChallenge(Object[] authData) throws IOException
	{
		if ((connection.getResponseCode() != 401) || (authFlags == 0))
			return false;

		boolean reroute;

		if (authState == 0)
		{
			reroute = true;

			List<String> list;

			if ((list = connection.getHeaderFields().get("WWW-Authenticate")) != null)
			{
				for (String item : list)
				{
					// Cuts each entry at its first space, so "NTLM abc..." yields the token
					// "NTLM".
					int pos = item.indexOf(32);

					if (pos >= 0)
						item = item.substring(0, pos);

					if (item.equals("Negotiate") && ((authState = (authFlags & (0x04 | 0x80))) != 0))
					{
						NativeSetEffectiveAuth(nativeRequest, authState);

						break;
					}

					if (item.equals("NTLM") && ((authState = (authFlags & (0x08 | 0x40))) != 0))
					{
						NativeSetEffectiveAuth(nativeRequest, authState);

						break;
					}

					if (item.equals("Basic") && ((authFlags & 0x01) != 0))
					{
						authState = 0x01;
						NativeSetEffectiveAuth(nativeRequest, authState);

						break;
					}
				}
			}
		}
		else
			reroute = false;

		// No allowed scheme matched, so the 401 is delivered as the result.
		if (authState == 0)
			return false;

		if ((userName == null) || userName.isEmpty())
			return false;

		// For Basic, the first selection resends once with the header, and authData[0] marks that
		// attempt. A second 401 then finds authState already set, so reroute is false and the 401
		// is delivered.
		if (authState == 0x01)
		{
			if (reroute && (authData[0] == null))
			{
				reconnect(connection.getURL().toString(), true);
				authData[0] = this;

				return true;
			}

			authData[0] = this;

			return false;
		}

		// In the Negotiate/NTLM selection round, the resend carries the negotiate message because
		// authData[0] is still null.
		if (reroute)
		{
			reconnect(connection.getURL().toString(), true);

			return true;
		}

		List<String> list;

		if ((list = connection.getHeaderFields().get("WWW-Authenticate")) == null)
			return false;

		// Entries without a space are skipped, and the first entry that has one is parsed and
		// used.
		for (String item : list)
		{
			int pos = item.indexOf(32);

			if (pos == -1)
				continue;

			// NTLM challenge (type 2) message
			byte[] challengeData = Base64.decode(item.substring(pos + 1), 0);

			Type2MsgHolder type2MsgHolder = new Type2MsgHolder();
			Type2MsgHandler type2MsgHandler = new Type2MsgHandler();
			type2MsgHandler.values = new Object[11];
			type2MsgHolder.handler = type2MsgHandler;

			ByteArrayInputStream inStream = new ByteArrayInputStream(challengeData);
			// The challenge must start with the 8-byte signature and message type 2; otherwise the
			// IOException reaches reportError.
			long signature = readLong(inStream);

			if ((signature != 0x005053534D4C544EL) || (readInt(inStream) != 2))
				throw new IOException();

			// Reads the target name length, skips the maximum length field, then reads the offset.
			int targetNameLength = readShort(inStream);
			readShort(inStream);
			int targetNameOffset = readInt(inStream);

			if (targetNameLength > 0)
				new String(challengeData, targetNameOffset, targetNameLength, StandardCharsets.UTF_16LE);

			// After the flags come the 8-byte server nonce, which is kept, and 8 more bytes, which
			// are skipped.
			int flags = readInt(inStream);
			type2MsgHolder.nonce = readLong(inStream);
			readLong(inStream);

			boolean hasTargetInfo = (flags & 0x00800000) != 0;
			int targetInfoOffset = 0;

			if (hasTargetInfo)
			{
				readShort(inStream);
				readShort(inStream);
				targetInfoOffset = readInt(inStream);
			}

			// When flag 0x02000000 is set, 8 further header bytes are skipped.
			if ((flags & 0x02000000) != 0)
				readLong(inStream);

			if (hasTargetInfo)
			{
				// Pairs of type, length and data run from targetInfoOffset until type 0. Each
				// value is stored at index type: strings for 1-5 and 9, an int for 6, a long for
				// 7, raw bytes for 8 and 10; other types are skipped.
				inStream = new ByteArrayInputStream(challengeData, targetInfoOffset, challengeData.length - targetInfoOffset);

				int avType;

				while ((avType = readShort(inStream)) != 0)
				{
					int avLen = readShort(inStream);
					byte[] avData = new byte[avLen];
					inStream.read(avData);

					Object[] avPairs = type2MsgHandler.values;

					switch (avType)
					{
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 9:
						avPairs[avType] = new String(avData, StandardCharsets.UTF_16LE);
						break;

					case 6:
						ByteBuffer byteBuffer6 = ByteBuffer.wrap(avData);
						byteBuffer6.order(ByteOrder.LITTLE_ENDIAN);
						avPairs[avType] = byteBuffer6.getInt();
						break;

					case 7:
						ByteBuffer byteBuffer7 = ByteBuffer.wrap(avData);
						byteBuffer7.order(ByteOrder.LITTLE_ENDIAN);
						avPairs[avType] = byteBuffer7.getLong();
						break;

					case 8:
					case 10:
						avPairs[avType] = avData;
						break;
					}
				}
			}

			// The holder travels in authData to the next addAuthHeader call, which builds the
			// final message from it.
			authData[0] = type2MsgHolder;

			reconnect(connection.getURL().toString(), true);

			return true;
		}

		return false;
	}

	/**
	 * Returns null for plain HTTP. Every setting feeds one MD5 digest, so requests with identical
	 * settings share one SslConfig and socket factory. Each flag always adds exactly one byte.
	 */
	public final SslConfig configureSsl(byte[] clientCertContent, String clientCertPassword, boolean disableWeakKeys, boolean forceTls12, byte[][] clientCertIssuers, byte[][] pinnedPubKeys)
		throws NoSuchAlgorithmException, KeyManagementException
	{
		if (!(connection instanceof HttpsURLConnection))
			return null;

		MessageDigest digest = MessageDigest.getInstance("MD5");

		if (clientCertContent != null)
			digest.update(clientCertContent);

		if (clientCertPassword != null)
			digest.update(clientCertPassword.getBytes(StandardCharsets.UTF_8));

		digest.update((byte)(disableWeakKeys ? 0x01 : 0x00));
		digest.update((byte)(forceTls12 ? 0x01 : 0x00));

		if (clientCertIssuers != null)
			for (byte[] ic : clientCertIssuers)
				if (ic != null)
					digest.update(ic);

		if (pinnedPubKeys != null)
			for (byte[] pin : pinnedPubKeys)
				if (pin != null)
					digest.update(pin);

		String contextKey = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
		SslConfig sslConfig = (SslConfig)SSL_SESSION_CACHE.get(contextKey);

		if (sslConfig == null)
		{
			sslConfig = new SslConfig();

			// Checking the server host name stays off unless forceTls12 is set or client
			// certificate issuers are given; the negated value goes to ServerTrustManager.
			boolean allowAllHosts = !(forceTls12 || (clientCertIssuers != null));

			SSLContext sslContext = SSLContext.getInstance("TLS");

			ClientCertKeyManager keyManager = new ClientCertKeyManager(clientCertContent, clientCertPassword, disableWeakKeys, sslConfig);
			ServerTrustManager trustManager = new ServerTrustManager(pinnedPubKeys, clientCertIssuers, !allowAllHosts, keyManager.sharedState);
			sslContext.init(new KeyManager[] {keyManager}, new TrustManager[] {trustManager}, null);
			sslConfig.socketFactory = sslContext.getSocketFactory();

			SSL_SESSION_CACHE.put(contextKey, sslConfig);
		}

		// contextHandle holds the last-use time in ms. Entries more than 1,800,000 ms (30 minutes)
		// older than the current one are evicted; the current entry's difference is 0, so it
		// stays.
		sslConfig.contextHandle = System.currentTimeMillis();

		Iterator iterator = SSL_SESSION_CACHE.entrySet().iterator();

		while (iterator.hasNext())
		{
			SslConfig value = (SslConfig)((Map.Entry)iterator.next()).getValue();

			if ((sslConfig.contextHandle - value.contextHandle) > 1000 * 60 * 30)
				iterator.remove();
		}

		HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;

		// sslHandler is applied only when it has been set.
		if (sslConfig.sslHandler != null)
			httpsConnection.setHostnameVerifier(sslConfig.sslHandler);

		httpsConnection.setSSLSocketFactory(sslConfig.socketFactory);

		return sslConfig;
	}

	/**
	 * With autoDiscardInputStream, the old response is drained under LOCK so that the connection
	 * can be released. A 2xx response whose input stream fails is not drained, and other statuses
	 * use the error stream. A fresh connection to newLocation follows, and any body is rewound.
	 */
	public final void reconnect(String newLocation, boolean autoDiscardInputStream) throws IOException
	{
		if (autoDiscardInputStream)
		{
		    int responseCode = connection.getResponseCode();

		    InputStream inputStream = null;

		    try
			{
			    try
				{
				    inputStream = connection.getInputStream();
				}
			    catch (IOException e)
				{
				    if ((responseCode >= 200) && (responseCode < 300))
						inputStream = null;
				    else
						inputStream = connection.getErrorStream();
				}

				if (inputStream != null)
				{
					synchronized (LOCK)
					{
				        while (inputStream.read(BUFFER) != -1);
				    }
			    }
		    }
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
					}
				}
		    }
		}

		if (connection != null)
		{
			connection.disconnect();
			connection = null;
		}

		openConnection(newLocation);

		if (requestBody != null)
		{
			connection.setDoOutput(true);

			// Requires requestBody to support reset back to its start; a remaining body of 1024
			// bytes or more is again sent with fixed length.
			requestBody.reset();

			long availableSize = requestBody.available();

			if (availableSize >= 1024)
				connection.setFixedLengthStreamingMode(availableSize);
		}
	}

	/**
	 * A failed input stream is rethrown for 2xx; other statuses deliver the error stream. A false
	 * return from NativeWriteResult stops reading early, and the stream is always closed.
	 */
	public final void readResponseBody(int responseCode) throws IOException
	{
        InputStream inputStream = null;

        try
		{
            try
			{
                inputStream = connection.getInputStream();
            }
            catch (IOException e)
			{
                if ((responseCode >= 200) && (responseCode < 300))
					throw e;

                inputStream = connection.getErrorStream();
            }

	        synchronized (LOCK)
			{
	            // an error status with no body has no error stream
	            for (int readSize; inputStream != null && (readSize = inputStream.read(BUFFER)) != -1;)
	                if (!NativeWriteResult(nativeRequest, BUFFER, readSize))
	                    break;
	        }
        }
	    finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
	    }
	}

	public final byte[] buildNtlmRequest(Type2MsgHolder type2MsgHolder) throws IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		SecureRandom random = new SecureRandom();
		byte[] challengeBytes = new byte[8];
		random.nextBytes(challengeBytes);

		String targetName = type2MsgHolder.handler.getString(2);
		String user = userName;

		int pos;

		if ((pos = user.indexOf('\\')) != -1)
		{
			targetName = user.substring(0, pos).toUpperCase();
			user = user.substring(pos + 1);
		}
		else if ((pos = user.lastIndexOf('@')) != -1)
		{
			targetName = user.substring(pos + 1).toUpperCase();
			user = user.substring(0, pos);
		}

		byte[] ntHash = new byte[16];
		NativeCalcMD4(password.getBytes(StandardCharsets.UTF_16LE), ntHash);

		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(ntHash, mac.getAlgorithm()));

		String targetNameForKey = user.toUpperCase() + targetName;
		byte[] responseKey = mac.doFinal(targetNameForKey.getBytes(StandardCharsets.UTF_16LE));
		mac.init(new SecretKeySpec(responseKey, mac.getAlgorithm()));

		// Converts Unix ms to 100 ns ticks since 1601; at currentTimeMillis 0 the result is
		// 116444736000000000.
		long nt_time = (System.currentTimeMillis() + 11644473600000L) * 10000L;

		// Pairs 1-5 and 7 are copied from the server, and 7 becomes 0 when absent. They are
		// re-encoded in index order and end with four zero bytes, a type 0 with length 0.
		Object[] type3Info = new Object[11];
		type3Info[0x03] = type2MsgHolder.handler.getString(3);
		type3Info[0x04] = type2MsgHolder.handler.getString(4);
		type3Info[0x01] = type2MsgHolder.handler.getString(1);
		type3Info[0x02] = type2MsgHolder.handler.getString(2);
		type3Info[0x05] = type2MsgHolder.handler.getString(5);

		// the server's timestamp is echoed back, or zero if it sent none
		Object ntlmssp_av_timestamp = type2MsgHolder.handler.values[7];
		type3Info[0x07] = (ntlmssp_av_timestamp == null) ? 0L : ((Long)ntlmssp_av_timestamp).longValue();

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		for (int i = 0; i < type3Info.length; ++i)
		{
			if (type3Info[i] == null)
				continue;

			writeShort(outStream, i);

			switch (i)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
					byte[] bytes = ((String)type3Info[i]).getBytes(StandardCharsets.UTF_16LE);
					writeShort(outStream, bytes.length);
					outStream.write(bytes);
					break;

				case 6:
					writeShort(outStream, 4);
					writeInt(outStream, (int)type3Info[i]);
					break;

				case 7:
					writeShort(outStream, 8);
					writeInt(outStream, (int)((long)type3Info[i] & 0xFFFFFFFF));
					writeInt(outStream, (int)(((long)type3Info[i] >> 32) & 0xFFFFFFFF));
					break;

				case 8:
				case 10:
					writeShort(outStream, ((byte[])type3Info[i]).length);
					outStream.write((byte[])type3Info[i]);
					break;
			}
		}

		writeInt(outStream, 0);
		outStream.close();
		byte[] targetInfo = outStream.toByteArray();

		// The client blob holds the bytes 01 01 00 00, four zero bytes, the timestamp, the client
		// challenge, four zero bytes, the target info and four zero bytes. The NT proof is the
		// HMAC of nonce plus blob.
		byte[] ntlmv2_clientchallenge = serialize(0x0101, 0, nt_time, challengeBytes, 0, targetInfo, 0);
		byte[] NTProofStr = mac.doFinal(serialize(type2MsgHolder.nonce, ntlmv2_clientchallenge));
		byte[] ntResponse = serialize(NTProofStr, ntlmv2_clientchallenge);

		// reset() keeps the response key, so the second response is the HMAC of nonce plus client
		// challenge, followed by that challenge: 24 bytes.
		mac.reset();
		byte[] NTLMv2Response = mac.doFinal(serialize(type2MsgHolder.nonce, challengeBytes));
		byte[] lmResponse = serialize(NTLMv2Response, challengeBytes);

		byte[] domainName = targetName.getBytes(StandardCharsets.UTF_16LE);
		byte[] userName = user.getBytes(StandardCharsets.UTF_16LE);
		byte[] ws_bytes = "WORKSTATION".getBytes(StandardCharsets.UTF_16LE);

		// The fixed header is 64 bytes: 8 signature, 4 type, five 8-byte buffer descriptors, an
		// empty 8-byte descriptor and 4 flag bytes. Payloads therefore start at 0x40, in the order
		// LM, NT, domain, user, workstation.
		return serialize(0x005053534D4C544EL, 0x00000003, (short)lmResponse.length, (short)lmResponse.length, 0x40, (short)ntResponse.length, (short)ntResponse.length,
			0x40 + lmResponse.length, (short)domainName.length, (short)domainName.length,
			0x40 + lmResponse.length + ntResponse.length, (short)userName.length, (short)userName.length,
			0x40 + lmResponse.length + ntResponse.length + domainName.length, (short)ws_bytes.length, (short)ws_bytes.length,
			0x40 + lmResponse.length + ntResponse.length + domainName.length + userName.length, 0L, 0x00088205,
			lmResponse, ntResponse, domainName, userName, ws_bytes);
	}

	/**
	 * Basic encodes "user:password" with the platform default charset, and a null password counts
	 * as empty. Negotiate and NTLM send the same NTLM tokens under different scheme names. If
	 * building a token throws, the request goes out without the header.
	 */
	public final void addAuthHeader(Object[] authData)
	{
		if ((userName == null) || userName.isEmpty())
			return;

		int authState = this.authState;

		if (authState == 0)
			return;

		String password = this.password;

		if (password == null)
			password = "";

		if (authState == 0x01)
		{
			connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));
			return;
		}

		if ((authState & (0x04 | 0x80 | 0x08 | 0x40)) == 0)
			return;

		String scheme = ((authState & (0x04 | 0x80)) != 0) ? "Negotiate" : "NTLM";

		try
		{
			byte[] auth;

			// NTLM negotiate (type 1) message first, then the response to the server's challenge
			if (authData[0] == null)
				auth = serialize(0x005053534D4C544EL, 0x00000001, 0x00088207, 0L, 0L);
			else
				auth = buildNtlmRequest((Type2MsgHolder)authData[0]);

			String type2Message = Base64.encodeToString(auth, Base64.NO_WRAP);
			connection.addRequestProperty("Authorization", scheme + " " + type2Message);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies from the body's current position to its end, which is why reconnect rewinds the body
	 * first; the output stream is closed by try-with-resources.
	 */
	public final void writeRequestBody() throws IOException
	{
		if ((requestBody == null) || !connection.getDoOutput())
			return;

		try (OutputStream outputStream = connection.getOutputStream())
		{
			synchronized (LOCK)
			{
				for (int bytesRead; (bytesRead = requestBody.read(BUFFER)) != -1;)
					outputStream.write(BUFFER, 0, bytesRead);

				outputStream.flush();
			}
		}
	}

	/**
	 * Concatenates values little-endian: byte[] as is, Short as 2 bytes, Integer as 4, Long as 8
	 * with the low int first, String as UTF-16LE; any other type throws. serialize((short)5, 1)
	 * gives 05 00 01 00 00 00.
	 */
	static public byte[] serialize(Object... objs)
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buf;

		try
		{
			for (Object value : objs)
			{
				if (value instanceof byte[])
				{
					buf = (byte[])value;
					outStream.write(buf);
				}
				else if (value instanceof Short)
					writeShort(outStream, (short)value);
				else if (value instanceof Integer)
					writeInt(outStream, (int)value);
				else if (value instanceof Long)
				{
					writeInt(outStream, (int)((long)value & 0xFFFFFFFF));
					writeInt(outStream, (int)(((long)value >> 32) & 0xFFFFFFFF));
				}
				else if (value instanceof String)
					outStream.write(((String)value).getBytes(StandardCharsets.UTF_16LE));
				else
					throw new RuntimeException();
			}

			outStream.close();
		}
		catch(IOException ex)
		{
			// never
		}

		return outStream.toByteArray();
	}

	/**
	 * Writes the low 16 bits first, so 0x00088205 becomes 05 82 08 00.
	 */
	static public void writeInt(ByteArrayOutputStream outStream, int value) throws IOException
	{
		writeShort(outStream, (short)(value & 0xFFFF));
		writeShort(outStream, (short)((value >> 16) & 0xFFFF));
	}

	static public void writeShort(ByteArrayOutputStream outStream, int value) throws IOException
	{
		outStream.write(value & 0xFF);
		outStream.write((value >> 8) & 0xFF);
	}

	static public int readInt(ByteArrayInputStream inStream) throws IOException
	{
		return readShort(inStream) | (readShort(inStream) << 16);
	}

	/**
	 * Returns an unsigned value from 0 to 65535, so the bytes 34 12 give 0x1234; a truncated input
	 * throws IOException.
	 */
	static public int readShort(ByteArrayInputStream inStream) throws IOException
	{
		int b1 = inStream.read();
		int b2 = inStream.read();

		if ((b1 == -1) || (b2 == -1))
			throw new IOException();

		return b1 | (b2 << 8);
	}

	/**
	 * The low int is masked so its sign bit does not spread into the high half.
	 */
	static public long readLong(ByteArrayInputStream inStream) throws IOException
	{
		return ((long)readInt(inStream) & 0xFFFFFFFFL) | ((long)readInt(inStream) << 32);
	}
}
