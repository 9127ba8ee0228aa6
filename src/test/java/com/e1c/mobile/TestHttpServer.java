/*
 * Serves HTTP/1.1 to tests on a loopback port. One daemon thread accepts connections and hands
 * each to its own daemon thread, which parses one request, records it in requests and writes the
 * handler's Response. Request headers are looked up without regard to case, while response headers
 * go out in the order and spelling the handler gave, followed by Content-Length and Connection:
 * close. close stops the accept loop.
 */
package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

/**
 * An HTTP/1.1 server on 127.0.0.1 for the tests: one request a connection, answered by the test's handler, header
 * names sent exactly as the handler writes them. With a TLS context it serves HTTPS.
 */
final class TestHttpServer implements Closeable {
    static final class Request {
        String method;
        String path;
        /**
         * Keys are case-insensitive, so a client sending content-length still matches the lookup
         * below; a repeated header keeps its last value.
         */
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        /**
         * The first certificate the TLS client presented, or null over plain HTTP or when the
         * client presented none.
         */
        Object clientCertificate;
    }

    static final class Response {
        final int status;
        /**
         * Kept as whole header lines in order, so duplicates and exact spelling go out unchanged.
         */
        final List<String> headers = new ArrayList<>();
        /**
         * Empty unless set, which is then sent with Content-Length: 0.
         */
        byte[] body = new byte[0];

        Response(int status) {
            this.status = status;
        }

        Response header(String name, String value) {
            headers.add(name + ": " + value);
            return this;
        }

        Response body(byte[] content) {
            body = content;
            return this;
        }
    }

    /**
     * Connection threads append to this list under a lock on the list itself.
     */
    final List<Request> requests = new ArrayList<>();
    private final ServerSocket server;
    private final Function<Request, Response> handler;

    /** With needClientAuth, clients must present a certificate, asked for in TLS 1.2, which names the accepted issuers. */
    TestHttpServer(SSLContext tls, boolean needClientAuth, Function<Request, Response> handler) throws IOException {
        this.handler = handler;
        // Port 0 picks a free port; the backlog is 50, and only the loopback address is bound.
        server = tls == null ? new ServerSocket(0, 50, InetAddress.getLoopbackAddress())
                : tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Valid only with a TLS context, because the socket is cast to SSLServerSocket.
        if (needClientAuth) {
            ((javax.net.ssl.SSLServerSocket) server).setNeedClientAuth(true);
            ((javax.net.ssl.SSLServerSocket) server).setEnabledProtocols(new String[] {"TLSv1.2"});
        }
        // The accept loop runs on its own daemon thread, so the constructor returns at once.
        Thread thread = new Thread(this::serve, "test http server");
        thread.setDaemon(true);
        thread.start();
    }

    TestHttpServer(SSLContext tls, Function<Request, Response> handler) throws IOException {
        this(tls, false, handler);
    }

    TestHttpServer(Function<Request, Response> handler) throws IOException {
        this(null, false, handler);
    }

    String url(String path) {
        return (server instanceof javax.net.ssl.SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + server.getLocalPort() + path;
    }

    private void serve() {
        // close makes accept throw, and that ends the loop.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // Each connection gets its own daemon thread, so a slow handler does not hold up
                // the next client.
                Thread connection = new Thread(() -> answer(client), "test http connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        // Closing the socket however the answer ends is also what tells the client the body is
        // over.
        try (client) {
            InputStream in = client.getInputStream();
            Request request = new Request();
            // The request line is split on spaces, with the method first and the path second.
            String[] line = readLine(in).split(" ");
            request.method = line[0];
            request.path = line[1];
            // Headers are read up to the empty line, and each splits at its first colon with the
            // spaces trimmed.
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            // Without Content-Length the body is empty; readNBytes blocks until that many bytes
            // arrive or the stream ends.
            int length = Integer.parseInt(request.headers.getOrDefault("Content-Length", "0"));
            request.body = in.readNBytes(length);
            if (client instanceof javax.net.ssl.SSLSocket) {
                try {
                    // getPeerCertificates throws when the client presented no certificate, which
                    // leaves the field null.
                    request.clientCertificate = ((javax.net.ssl.SSLSocket) client).getSession().getPeerCertificates()[0];
                } catch (javax.net.ssl.SSLPeerUnverifiedException none) {
                    // no client certificate
                }
            }
            // Recorded before the handler runs, so a test sees the request even when no answer is
            // sent.
            synchronized (requests) {
                requests.add(request);
            }
            Response response = handler.apply(request);
            // A null response closes the connection without a reply.
            if (response == null)
                return;
            // The reason phrase is always Status, whatever the code.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(" Status\r\n");
            for (String header : response.headers)
                head.append(header).append("\r\n");
            // Content-Length is taken from the body, and the connection is always declared closed.
            head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads up to the newline and drops carriage returns, so CRLF and bare LF lines both work;
        // the end of the stream before a newline throws.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1)
                throw new IOException("closed");
            if (b != '\r')
                line.write(b);
        }
        // ISO-8859-1 maps each byte to a single char.
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
