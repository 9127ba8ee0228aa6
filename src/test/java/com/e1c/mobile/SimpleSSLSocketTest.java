/*
 * Checks SimpleSSLSocket and RetryingClient against local servers. There is a TLS echo server, a
 * plain-text server that breaks the handshake, and a server that comes up only after the client
 * has begun backing off. Before each test a fresh CA is stored in a temporary PKCS12 file and
 * named as the default trust store through system properties, which the teardown clears. The
 * servers present certificates issued by that CA, or by another CA so that they are refused.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocket;

/** The JDK's own TLS provider serves both ends here, trusting the test CA through its default trust store. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SimpleSSLSocketTest {
    /**
     * The CA for the current test, whose certificate is the only entry in the trust store.
     */
    private TestCertificates ca;

    @Before
    public void trustTheTestCa() throws Exception {
        Journal.clear();
        ca = TestCertificates.authority("CN=Socket CA");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca.certificate);
        File file = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "trust".toCharArray());
        }
        // The default trust store follows these three properties, and the teardown clears them
        // again.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
    }

    @After
    public void forgetTheTestCa() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** A TLS echo server on 127.0.0.1, on the given port or any. */
    private ServerSocket echo(TestCertificates server, int port) throws Exception {
        // The socket is created unbound so that address reuse can be set before bind, letting the
        // retry test bind a port a probe socket has just released.
        SSLServerSocket socket = (SSLServerSocket) server.serverContext().getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        // Port 0 picks any free port on the loopback address.
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> {
            // Serves a single client, echoing each chunk at once until the client closes; closing
            // the server socket makes accept throw, and the catch swallows that.
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                byte[] buffer = new byte[256];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (Exception closed) {
                // the test is over
            }
        }, "tls echo");
        // A daemon thread, so a server still waiting does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    @Test
    public void theRawTlsSocketConnectsWritesReadsAndCloses() throws Exception {
        ServerSocket server = echo(ca.issue("CN=127.0.0.1", "127.0.0.1"), 0);
        SimpleSSLSocket socket = new SimpleSSLSocket("127.0.0.1", server.getLocalPort());
        assertTrue(socket.connect());

        byte[] message = "ping 1".getBytes(StandardCharsets.UTF_8);
        // write returns the count sent and read the count received, and the echo gives the same
        // bytes back.
        assertEquals(message.length, socket.write(message, message.length));
        byte[] answer = new byte[100];
        int read = socket.read(answer, answer.length);
        assertArrayEquals(message, java.util.Arrays.copyOf(answer, read));

        // close clears the socket and stream fields, and a read afterwards gives -1 instead of
        // throwing.
        socket.close();
        assertNull(socket.sslSocket);
        assertNull(socket.inputStream);
        assertEquals(-1, socket.read(answer, answer.length));
        server.close();

        // This certificate is signed by a CA that is not in the trust store, so the handshake
        // fails.
        ServerSocket untrusted = echo(TestCertificates.authority("CN=Other CA").issue("CN=127.0.0.1", "127.0.0.1"), 0);
        assertFalse(new SimpleSSLSocket("127.0.0.1", untrusted.getLocalPort()).connect());
        untrusted.close();

        ServerSocket elsewhere = echo(ca.issue("CN=other.test", "other.test"), 0);
        assertFalse("a trusted certificate for another host", new SimpleSSLSocket("127.0.0.1", elsewhere.getLocalPort()).connect());
        elsewhere.close();
    }

    @Test
    public void aFailedHandshakeClosesTheConnection() throws Exception {
        // A plain TCP server that replies in HTTP, which is no TLS record, so the client's
        // handshake must fail.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        boolean[] closedByTheClient = {false};
        Thread plainText = new Thread(() -> {
            try (Socket client = server.accept()) {
                client.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // It then waits up to three seconds for the client to close; only an end of stream
                // sets the flag, and a timeout ends in the catch.
                client.setSoTimeout(3000);
                while (client.getInputStream().read() != -1) {
                }
                closedByTheClient[0] = true;
            } catch (Exception timedOut) {
                // the client kept the connection open
            }
        });
        plainText.start();
        assertFalse(new SimpleSSLSocket("127.0.0.1", server.getLocalPort()).connect());
        // join makes the thread's write to the flag visible here.
        plainText.join();
        assertTrue(closedByTheClient[0]);
        server.close();
    }

    @Test
    public void theRetryingClientConnectsOnceTheServerComesUpAfterItsBackOff() throws Exception {
        // Binding and then closing a probe finds a free port with nothing listening on it yet.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        // 77 is the id the client passes back in its NativeOnConnected call.
        RetryingClient client = new RetryingClient(77, "127.0.0.1", port);
        client.start();
        assertTrue(client.running);
        assertNull(client.socket);

        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for the back-off delay to grow to 2000 ms, so the server starts
        // only after failed tries.
        while (client.retryDelay < 2000 && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertEquals(2000, client.retryDelay);
        // The echo server binds the same port, which setReuseAddress allows.
        ServerSocket server = echo(ca.issue("CN=127.0.0.1", "127.0.0.1"), port);
        while (!Journal.calls().contains("RetryingClient.NativeOnConnected(77, 127.0.0.1:" + port + ")")
                && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertTrue(Journal.calls().contains("RetryingClient.NativeOnConnected(77, 127.0.0.1:" + port + ")"));
        // A successful connection resets the delay to its first value.
        assertEquals(RetryingClient.FIRST_RETRY_DELAY, client.retryDelay);

        // stop ends the retry loop and drops the socket.
        client.stop();
        assertFalse(client.running);
        assertNull(client.socket);
        server.close();
    }
}
